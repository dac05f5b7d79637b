/*
 * Runs one script action chosen by opcode. check parses the %#%-separated arguments and passes
 * them to a StoryController method, then returns that method's result as the finished flag.
 * Several of these calls also receive the command itself. The arguments are parsed again on every
 * call, so a value that is not an integer makes Integer.parseInt throw NumberFormatException out
 * of check. Opcodes outside 0 to 15 return false.
 */
package com.obvilio.core;

import com.obvilio.game.Fighter;
import com.obvilio.game.StoryController;

public final class LeafCommand extends Instruction {
    public Fighter listener;
    public boolean done;

    LeafCommand(int opcode, String args) {
        this.opcode = opcode;
        this.args = args;
    }

    public final boolean check(StoryController storyController) {
        boolean ret = false;
        switch (this.opcode) {
            case 0:
                // stepMove, waitActorAction and releaseActor are called statically on
                // StoryController, and the other actions are called on the passed instance.
                ret = StoryController.stepMove(Integer.parseInt(this.getArg(0)), Integer.parseInt(this.getArg(1)), Integer.parseInt(this.getArg(2)),this);
                break;
            case 1:
                // The char literals act as int masks 0x8000 and 0x4000. Those two bits of argument
                // 1 move up 16 places and its low 8 bits stay in place, so 16389 (0x4005) becomes
                // 0x40000005.
                ret = StoryController.waitActorAction(Integer.parseInt(this.getArg(0)), (Integer.parseInt(this.getArg(1)) & '耀') << 16 | (Integer.parseInt(this.getArg(1)) & '䀀') << 16 | Integer.parseInt(this.getArg(1)) & 255, this);
                break;
            case 2:
                ret = storyController.placeActor(Integer.parseInt(this.getArg(0)), Integer.parseInt(this.getArg(1)), Integer.parseInt(this.getArg(2)),this);
                break;
            case 3: {
                int arg0 = Integer.parseInt(this.getArg(0));
                int arg1 = Integer.parseInt(this.getArg(1));
                int arg2 = Integer.parseInt(this.getArg(2));
                int arg3 = Integer.parseInt(this.getArg(3));
                int arg4 = Integer.parseInt(this.getArg(4));
                int arg5 = Integer.parseInt(this.getArg(5));
                // Argument 6 is parsed but not passed on, yet a non-numeric value still throws
                // here.
                Integer.parseInt(this.getArg(6));
                ret = storyController.holdPose(arg0, arg1, arg2, arg3, arg4, arg5, this);
                break;
            }
            case 4: {
                int arg0 = Integer.parseInt(this.getArg(0));
                Integer.parseInt(this.getArg(1));
                ret = storyController.setPaused(arg0);
                break;
            }
            case 5:
                // Argument 0 is not read for this opcode, and only arguments 1 and 2 go to
                // scrollTo.
                ret = storyController.scrollTo(Integer.parseInt(this.getArg(1)), Integer.parseInt(this.getArg(2)));
                break;
            case 6:
                ret = storyController.updateGame();
                break;
            case 7: {
                int arg0 = Integer.parseInt(this.getArg(0));
                int arg1 = Integer.parseInt(this.getArg(1));
                int arg2 = Integer.parseInt(this.getArg(2));
                Integer.parseInt(this.getArg(3));
                Integer.parseInt(this.getArg(4));
                // Arguments 3 and 4 are parsed above and then dropped, so only the first three
                // reach runStoryStep.
                ret = storyController.runStoryStep(arg0, arg1, arg2, this);
                break;
            }
            case 8:
                ret = storyController.startStoryLoad(Integer.parseInt(this.getArg(0)), this.getArg(1), this.getArg(2));
                break;
            case 9:
                ret = StoryController.releaseActor(Integer.parseInt(this.getArg(0)), Integer.parseInt(this.getArg(1)),this);
                break;
            case 10:
                ret = storyController.spawnActor(Integer.parseInt(this.getArg(0)), Integer.parseInt(this.getArg(1)), Integer.parseInt(this.getArg(2)), Integer.parseInt(this.getArg(3)),
                        Integer.parseInt(this.getArg(4)),this);
                break;
            case 11: {
                int arg0 = Integer.parseInt(this.getArg(0));
                Integer.parseInt(this.getArg(1));
                Integer.parseInt(this.getArg(2));
                Integer.parseInt(this.getArg(3));
                Integer.parseInt(this.getArg(4));
                ret = storyController.walkActor(arg0, this);
                break;
            }
            case 12: {
                int arg0 = Integer.parseInt(this.getArg(0));
                Integer.parseInt(this.getArg(1));
                ret = storyController.handleKey(arg0);
                break;
            }
            case 13:
                Integer.parseInt(this.getArg(0));
                Integer.parseInt(this.getArg(1));
                this.getArg(2);
                // This opcode returns false on every call, so any sequence that holds it does not
                // advance past it.
                return false;
            case 14:
                Integer.parseInt(this.getArg(0));
                Integer.parseInt(this.getArg(1));
                Integer.parseInt(this.getArg(2));
                Integer.parseInt(this.getArg(3));
                Integer.parseInt(this.getArg(4));
                // Like opcode 13, this opcode always reports that it has not finished.
                ret = false;
                break;
            case 15: {
                int arg0 = Integer.parseInt(this.getArg(0));
                Integer.parseInt(this.getArg(1));
                Integer.parseInt(this.getArg(2));
                // Arguments 1 and 2 are parsed but dropped, and only arguments 0, 3 and 4 reach
                // runTransition.
                ret = storyController.runTransition(arg0, Integer.parseInt(this.getArg(3)), Integer.parseInt(this.getArg(4)));
                break;
            }
            default:
                break;
        }

        return ret;
    }
}
