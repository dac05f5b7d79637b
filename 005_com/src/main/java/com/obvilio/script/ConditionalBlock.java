/*
 * Runs its child commands in order once a condition on a stage variable holds, resuming at the
 * first unfinished child on later calls. checkCondition reads the variable through
 * stage.getVariable and compares it using the operator and operand stored in args. The condition
 * is checked only until the block starts; after that, started and index carry progress across
 * calls until reset clears them.
 */
package com.obvilio.script;

import com.obvilio.sprite.StoryController;

import java.util.Vector;

public final class ConditionalBlock extends Command {
    public Vector children;
    private int index;
    private boolean started;

    public final boolean execute(StoryController stage) {
        String var = getArg(0);
        // For the variables named by queryKeys[1] or [2], a false condition skips the block by
        // reporting it finished. For any other variable the block waits instead, returning false
        // and rechecking on each call.
        if (!this.started && (var.compareTo(StoryController.queryKeys[1]) == 0 ||
                var.compareTo(StoryController.queryKeys[2]) == 0)) {
            if (!checkCondition(stage))
                return true;
            this.started = true;
        }
        if (!this.started && !checkCondition(stage))
            return false;
        this.started = true;
        int l = this.children.size();
        Command c;
        // Stops at the first child returning false, and that child runs again next time. Once
        // every child is done, later calls return true without running any.
        for (int i = this.index; i < l &&
                (c = (Command) this.children.elementAt(i)).execute(stage); i++)
            this.index++;
        if (this.index >= l) {
            return true;
        }
        return false;
    }

    private boolean checkCondition(StoryController stage) {
        String flag = getArg(0);
        int op = Integer.parseInt(getArg(1));
        int val = Integer.parseInt(getArg(2));

        int statValue = stage.getVariable(flag);
        switch (op) {
            case 0: // GT
                if (statValue > val)
                    return true;
                return false;
            case 1: // LT
                if (statValue < val)
                    return true;
                return false;
            case 2: // GE
                if (statValue >= val)
                    return true;
                return false;
            case 3: // LE
                if (statValue <= val)
                    return true;
                return false;
            // Compares against stage.getStat() rather than the stored operand.
            case 4:
                if (statValue == stage.getStat())
                    return true;
                return false;
            case 5: // NEQ
                if (statValue != val)
                    return true;
                return false;
            // Unknown operators count as false.
            default:
                return false;
        }
    }

    ConditionalBlock(int opcode, String args) {
        this.opcode = opcode;
        this.args = args;
        this.children = new Vector(10);
    }

    public final void reset() {
        this.started = false;
        this.index = 0;
    }
}
