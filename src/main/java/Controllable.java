/*
 * One of the constant interfaces that GameCanvas implements: the actors' slots.
 */
interface Controllable {
    // Per kind flag 0 to 18, the pair (counters, targets): how many slots of an actor's counters
    // and targets each flag a kind registers (setKindFlag) adds after the kind's own ones
    // (buildTables). 19 flags make the stride 20, so column 19 holds the totals that
    // allocateBuffers reads. The sizes are what the counterOffset and targetOffset users reach.
    int[] slotSizes = {
            0, 0, // 0
            0, 0, // 1
            6, 0, // 2: the move counters 0 to 5 (readCounter0 ... setCounter5; updatePlayerPhysics)
            0, 1, // 3: the actor this one rides (getLinkedA)
            0, 1, // 4: the actor riding this one (getLinkedB)
            0, 1, // 5: the slot (setSlot, targetSlot)
            0, 1, // 6: child 0 (findChild, spawnChildAt)
            0, 0, // 7
            0, 0, // 8
            2, 0, // 9: counter 9 and its maximum
            2, 0, // 10: the pending offset pair (writeOffset)
            0, 0, // 11
            1, 0, // 12: counter 12
            4, 0, // 13: a rectangle (checkBoundsAgainst; kind 33's handler)
            4, 0, // 14: the bounds of the last frame (updateActors, moveWithCollision)
            0, 1, // 15: the target (getSlot, setHeldActor, createSprite)
            3, 0, // 16: the strength at 2 (setStrength, drawAnimation)
            1, 0, // 17: counter 17
            0, 2  // 18: the two passenger slots (attachChild, kind 67's handler)
    };
}
