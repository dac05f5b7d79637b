/*
 * Executes one leaf script instruction against mb, choosing the call by the numeric type set at
 * construction and reading its "/#"-separated arguments through getArg. Sequence and Conjunction
 * call check again on later calls until it returns true. Each case parses its arguments as decimal
 * integers or passes them on as strings, and returns the boolean result of the mb call; a type
 * with no case returns false.
 */
package script;

import com.obvilio.actor.MessageBox;

// ─── 动作指令 ────────────────────────────────────────────────
public final class Action extends Instruction {
    /**
     * Number of type 24 checks so far; it is never reset, so once the wait has passed every later
     * check also returns true.
     */
    private long counter;

    public final boolean check(MessageBox mb) {
        boolean done = false;
        switch (type) {
            case 0:
                // The three integers are parsed in argument order; a non-numeric argument throws
                // NumberFormatException out of check.
                done = mb.moveTo(Integer.parseInt(getArg(0)),
                        Integer.parseInt(getArg(1)),
                        Integer.parseInt(getArg(2)));
                break;
            case 1: {
                int actorIdx = Integer.parseInt(getArg(0));
                int effectId = Integer.parseInt(getArg(1));
                // Copies bits 15 and 14 of the id into bits 31 and 30, e.g. 0x4001 (16385) becomes
                // 0x40004001; an id loaded as a negative short already has these high bits set.
                done = mb.applyEffect(actorIdx, effectId | (effectId & 0x8000) << 16 | (effectId & 0x4000) << 16);
                break;
            }
            case 2:
                done = mb.setFlagsByType(Integer.parseInt(getArg(0)),
                        Integer.parseInt(getArg(1)));
                break;
            case 3:
                done = mb.scrollTo(Integer.parseInt(getArg(0)),
                        Integer.parseInt(getArg(1)),
                        Integer.parseInt(getArg(2)));
                break;
            case 4:
                done = mb.endScene();
                break;
            case 5:
                Integer.parseInt(getArg(0));
                Integer.parseInt(getArg(1));
                Integer.parseInt(getArg(2));
                Integer.parseInt(getArg(3));
                Integer.parseInt(getArg(4));
                break;
            case 6:
                // Only the first argument is numeric; the second and third are passed on as the
                // two strings loaded from UTF fields.
                done = mb.showDialog(Integer.parseInt(getArg(0)), getArg(1), getArg(2));
                break;
            case 7:
                done = mb.deactivate(Integer.parseInt(getArg(0)),
                        Integer.parseInt(getArg(1)));
                break;
            case 8:
                Integer.parseInt(getArg(0));
                Integer.parseInt(getArg(1));
                Integer.parseInt(getArg(2));
                Integer.parseInt(getArg(3));
                Integer.parseInt(getArg(4));
                break;
            case 9:
                Integer.parseInt(getArg(0));
                Integer.parseInt(getArg(1));
                Integer.parseInt(getArg(2));
                Integer.parseInt(getArg(3));
                Integer.parseInt(getArg(4));
                break;
            case 10:
                Integer.parseInt(getArg(0));
                Integer.parseInt(getArg(1));
                break;
            case 11:
                // The third argument is passed through unparsed, as loaded from a UTF field.
                done = mb.showMessage(Integer.parseInt(getArg(0)),
                        Integer.parseInt(getArg(1)),
                        getArg(2));
                break;
            case 12:
                done = mb.setVolume(Integer.parseInt(getArg(0)),
                        Integer.parseInt(getArg(1)),
                        Integer.parseInt(getArg(2)),
                        Integer.parseInt(getArg(3)),
                        Integer.parseInt(getArg(4)));
                break;
            case 13:
                done = mb.runCommand(Integer.parseInt(getArg(0)),
                        Integer.parseInt(getArg(1)),
                        Integer.parseInt(getArg(2)),
                        Integer.parseInt(getArg(3)),
                        Integer.parseInt(getArg(4)));
                break;
            case 18:
                Integer.parseInt(getArg(0));
                break;
            case 19:
                done = mb.enterModeTwo(Integer.parseInt(getArg(0)));
                break;
            case 20:
                done = mb.enterModeOne();
                break;
            case 21:
                done = mb.setSceneFlag(Integer.parseInt(getArg(0)));
                break;
            case 22:
                Integer.parseInt(getArg(0));
                Integer.parseInt(getArg(1));
                Integer.parseInt(getArg(2));
                Integer.parseInt(getArg(3));
                done = true;
                break;
            case 23:
                Integer.parseInt(getArg(0));
                break;
            case 24: {
                int waitFrames = Integer.parseInt(getArg(0));
                // Post-increment compares before counting: with waitFrames 3, the first three
                // calls see 0, 1, 2 and return false, and the fourth returns true.
                done = counter++ >= waitFrames;
                break;
            }
            case 25:
                done = mb.useItem(Integer.parseInt(getArg(0)));
                break;
        }
        return done;
    }

    public Action(int type, String args) {
        // type and args are the inherited fields read by getType and getArg; counter starts at
        // zero for the type 24 wait.
        this.type = type;
        this.args = args;
        counter = 0L;
    }
}
