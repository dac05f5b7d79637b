/*
 * Runs its child instructions one after another once a start condition holds, resuming on each
 * later call where it stopped.
 */
package script;

import com.obvilio.actor.MessageBox;

import java.util.Vector;

// ─── 序列指令链 ──────────────────────────────────────────────
public final class Sequence extends Instruction {
    public Vector children;
    /**
     * The condition is tested only until it first passes; index is the first child not yet
     * finished.
     */
    private boolean started;
    private int index;

    public final boolean check(MessageBox mb) {
        // 起始条件检查
        if (!started) {
            String varName = getArg(0);
            int op = Integer.parseInt(getArg(1));
            int threshold = Integer.parseInt(getArg(2));
            // Codes 0 to 5 compare mb's value for the name against the threshold with >, <, >=,
            // <=, == and !=; any other code never passes, so the sequence never starts.
            int curVal = mb.getCameraCell(varName);
            boolean ok = false;
            switch (op) {
                case 0:
                    ok = curVal > threshold;
                    break;
                case 1:
                    ok = curVal < threshold;
                    break;
                case 2:
                    ok = curVal >= threshold;
                    break;
                case 3:
                    ok = curVal <= threshold;
                    break;
                case 4:
                    ok = curVal == threshold;
                    break;
                case 5:
                    ok = curVal != threshold;
                    break;
            }
            if (!ok)
                return false;
        }
        started = true;
        // 顺序执行所有子指令
        int total = children.size();
        Instruction inst;
        int i = index;
        // Advances while each child reports done: with children A, B, C where A is done and B is
        // not, index stays 1 and the next call checks B without rechecking A.
        while (i < total && ((Instruction) (inst = (Instruction) children.elementAt(i))).check(mb)) {
            i++;
            index++;
        }
        if (index >= total)
            return true;
        return false;
    }

    public Sequence(int type, String args) {
        this.type = type;
        this.args = args;
        children = new Vector(10);
    }
}
