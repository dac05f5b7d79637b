/*
 * Groups child instructions and reports completion only when every child's check returns true
 * during the same call.
 */
package com.obvilio.core;

import com.obvilio.game.StoryController;

import java.util.Vector;

public final class AllOf extends Instruction {

    public Vector children;

    public final boolean check(StoryController ctx) {
        int finished = 0;
        int size = this.children.size();

        for(int i = 0; i < size; ++i) {
            Instruction child = (Instruction)this.children.elementAt(i);
            if(child.check(ctx)) {
                ++finished;
            }
        }

        // Children that passed before are checked again on each call, and an empty group counts as
        // done at once.
        return finished >= size;
    }

    AllOf(int opcode, String args) {
        this.opcode = opcode;
        this.args = args;
        this.children = new Vector(10);
    }
}
