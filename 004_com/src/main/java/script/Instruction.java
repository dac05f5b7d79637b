/*
 * Base type for script instructions: a numeric type plus an argument string whose fields are
 * joined with "/#".
 */
package script;

import com.obvilio.actor.MessageBox;

public abstract class Instruction {
    protected int type;
    protected String args;

    public abstract boolean check(MessageBox mb);

    public final int getType() { return type; }

    // 取以"/#"分隔的第index个参数
    public final String getArg(int index) {
        int pos = 0;
        int end;
        // For "5/#12/#7", index 1 gives "12" and index 2 gives "7"; an index past the last field
        // returns the last field, and empty args give "".
        while ((end = args.indexOf("/#", pos)) >= 0 && --index >= 0)
            pos = end + "/#".length();
        if (end < 0) {
            return args.substring(pos, args.length());
        }
        return args.substring(pos, end);
    }
}
