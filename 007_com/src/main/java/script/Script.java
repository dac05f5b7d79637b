/*
 * Base for scripts holding a type code and a "/#"-separated argument string that getArg splits.
 */
package script;

import com.obvilio.scene.MessageBox;

public abstract class Script {
  protected int type;
  protected String args;

  public abstract boolean run(MessageBox messageBox);
 
  public final int getType() {
    return type;
  }

  public final String getArg(int index) {
    int index1;
    int index2 = 0;
    // For "3/#Bob/#Hi", getArg(1) returns "Bob" and getArg(2) returns "Hi"; any index past the
    // last field also returns "Hi".
    for (; (index1 = args.indexOf("/#", index2)) >= 0 &&
	   --index >= 0; index2 = index1 + "/#".length()) { }

    if (index1 < 0) {
      return args.substring(index2, args.length());
    }
    return args.substring(index2, index1);
  }
}
