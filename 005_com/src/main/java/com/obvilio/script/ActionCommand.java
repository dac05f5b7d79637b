/*
 * Interprets one scripted action: the opcode picks a StoryController call, and the arguments are
 * pulled from the separator-joined args string by position and parsed with Integer.parseInt. The
 * boolean it returns tells the caller (ScriptPlayer, ConditionalBlock or GroupCommand) whether the
 * action is finished. A false result makes ScriptPlayer and ConditionalBlock stop and run this
 * same command again on their next pass. Most stage calls also receive this command itself.
 */
package com.obvilio.script;

import com.obvilio.sprite.Creature;
import com.obvilio.sprite.StoryController;

public final class ActionCommand extends Command {
    public boolean done;
    public Creature listener;

    /**
     * The result starts false, so any opcode outside 0 to 15, and any case that never assigns it,
     * reports the action as not finished. A malformed numeric argument throws
     * NumberFormatException out of this method.
     */
    public final boolean execute(StoryController stage) {
        boolean result = false;

        switch (this.opcode) {
            case 0:
                result = stage.moveActorTo(Integer.parseInt(getArg(0)), Integer.parseInt(getArg(1)),
                        Integer.parseInt(getArg(2)), this);
                break;

            // Example: an encoded argument of 0xC005 arrives as the signed short -16379. Masking
            // gives 0x80000000 and 0x40000000, and the low byte adds 0x05, so wait is 0xC0000005.
            // The masks also drop the sign-extended upper bits.
            case 1:
                // bits 15 and 14 of the second argument move up to bits 31 and 30, the low byte stays
                int time = (Integer.parseInt(getArg(1)) & 0x8000) << 16;
                int dir = (Integer.parseInt(getArg(1)) & 0x4000) << 16;
                int wait = (Integer.parseInt(getArg(1)) & 0xff) | time | dir;
                result = stage.stepWait(Integer.parseInt(getArg(0)), wait, this);
                break;

            case 2:
                result = stage.placeActor(Integer.parseInt(getArg(0)), Integer.parseInt(getArg(1)),
                        Integer.parseInt(getArg(2)), this);
                break;

            case 3:
                result = stage.runActorAction(Integer.parseInt(getArg(0)), Integer.parseInt(getArg(1)),
                        Integer.parseInt(getArg(2)), Integer.parseInt(getArg(3)), Integer.parseInt(getArg(4)),
                        Integer.parseInt(getArg(5)), Integer.parseInt(getArg(6)), this);
                break;

            case 4:
                result = stage.setSuspended(Integer.parseInt(getArg(0)), Integer.parseInt(getArg(1)));
                break;

            case 5:
                // Only the second and third arguments reach the stage; the leading byte argument
                // that the loader stores at position 0 is not passed.
                result = stage.scrollTo(Integer.parseInt(getArg(1)), Integer.parseInt(getArg(2)));
                break;

            case 6:
                // Takes no arguments; the loader gives this opcode an empty args string.
                result = stage.tickEngine();
                break;

            case 7:
                result = stage.runScriptStep(Integer.parseInt(getArg(0)), Integer.parseInt(getArg(1)),
                        Integer.parseInt(getArg(2)), Integer.parseInt(getArg(3)), Integer.parseInt(getArg(4)), this);
                break;

            case 8:
                // The second and third arguments are passed as the raw text read by readUTF, not
                // parsed as numbers.
                result = stage.beginStory(Integer.parseInt(getArg(0)), getArg(1), getArg(2));
                break;

            case 9:
                result = stage.releaseActor(Integer.parseInt(getArg(0)), Integer.parseInt(getArg(1)), this);
                break;

            case 10:
                result = stage.spawnActor(Integer.parseInt(getArg(0)), Integer.parseInt(getArg(1)),
                        Integer.parseInt(getArg(2)), Integer.parseInt(getArg(3)), Integer.parseInt(getArg(4)), this);
                break;

            case 11:
                // Opcodes 11, 13 and 14 only parse their arguments into locals and leave result
                // false, so no stage call is made and the command never reports itself finished.
                int spawnArgGroup = Integer.parseInt(getArg(0));
                int actorCount = Integer.parseInt(getArg(1));
                int actorSpacing = Integer.parseInt(getArg(2));
                int animCount = Integer.parseInt(getArg(3));
                int groupOffsetY = Integer.parseInt(getArg(4));
                result = false;
                break;

            case 12:
                result = stage.handleEvent(Integer.parseInt(getArg(0)), Integer.parseInt(getArg(1)));
                break;

            case 13:
                int spawnArgGroup2 = Integer.parseInt(getArg(0));
                int emitterId = Integer.parseInt(getArg(1));
                String spawnAnim = getArg(2);
                break;

            case 14:
                int spawnArgGroup3 = Integer.parseInt(getArg(0));
                int enemyId = Integer.parseInt(getArg(1));
                int unknown1 = Integer.parseInt(getArg(2));
                int unknown2 = Integer.parseInt(getArg(3));
                int unknown3 = Integer.parseInt(getArg(4));
                result = false;
                break;

            case 15:
                result = stage.runPhase(Integer.parseInt(getArg(0)), Integer.parseInt(getArg(1)),
                        Integer.parseInt(getArg(2)), Integer.parseInt(getArg(3)), Integer.parseInt(getArg(4)), this);
                break;

            default:
                break;

        }

        return result;
    }

    /**
     * Package-private: ScriptPlayer builds these while decoding, with args already joined by the
     * separator.
     */
    ActionCommand(int opcode, String args) {
        this.opcode = opcode;
        this.args = args;
    }
}
