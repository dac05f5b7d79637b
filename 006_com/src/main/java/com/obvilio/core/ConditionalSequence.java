/*
 * Holds back a list of child instructions behind a stat test, then runs those children in order
 * across repeated check calls. The arguments are a stat key, an operator code and a threshold.
 * compare reads the stat through StoryController. The started flag latches once the test has
 * passed, so the test is not run again. position counts the finished children so that each call
 * resumes where the last one stopped, and reset clears both values for a replay.
 */
package com.obvilio.core;

import com.obvilio.game.StoryController;

import java.util.Vector;

public final class ConditionalSequence extends Instruction {
    public Vector children;
    private int position;
    private boolean started;

    public final boolean check(StoryController ctx) {
        String statKey = this.getArg(0);
        // For the stat keys at statKeys[1] and statKeys[2], a failed test skips the whole sequence
        // by reporting it done, while other keys wait until the test passes.
        if (!this.started && (statKey.compareTo(StoryController.statKeys[1]) == 0 || statKey.compareTo(StoryController.statKeys[2]) == 0)) {
            if (!this.compare(ctx)) {
                return true;
            }

            this.started = true;
        }

        if (!this.started && !this.compare(ctx)) {
            return false;
        } else {
            this.started = true;
            int size = this.children.size();

            Instruction child;
            int index;
            // The loop stops at the first child that is still running, so a later child starts
            // only after every earlier child has returned true.
            for (index = this.position; index < size && (child = (Instruction) this.children.elementAt(index)).check(ctx); ++index) {
                ++this.position;
            }

            if (this.position >= size) {
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean compare(StoryController storyController) {
        String statKey = this.getArg(0);
        int operator = Integer.parseInt(this.getArg(1));
        int threshold = Integer.parseInt(this.getArg(2));
        int value = storyController.getStatValue(statKey);
        // For example, operator 2 with threshold 50 passes when the stat is 60 and fails when it
        // is 49.
        switch (operator) {
            case 0:
                if (value > threshold) {
                    return true;
                }

                return false;
            case 1:
                if (value < threshold) {
                    return true;
                }

                return false;
            case 2:
                if (value >= threshold) {
                    return true;
                }

                return false;
            case 3:
                if (value <= threshold) {
                    return true;
                }

                return false;
            case 4:
                // Operator 4 ignores the threshold and tests the stat against the current level
                // instead.
                if (value == StoryController.getCurrentLevel()) {
                    return true;
                }

                return false;
            case 5:
                if (value != threshold) {
                    return true;
                }

                return false;
            default:
                return false;
        }
    }

    ConditionalSequence(int opcode, String args) {
        this.opcode = opcode;
        this.args = args;
        this.children = new Vector(10);
    }

    public final void reset() {
        this.started = false;
        this.position = 0;
    }
}
