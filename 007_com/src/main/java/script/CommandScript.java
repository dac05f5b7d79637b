/*
 * Executes one scripted command against a MessageBox. run selects the action by type, reads its
 * arguments from the "/#"-separated args string with getArg, parses the numeric ones with parseInt
 * and returns the result of the MessageBox call. Types that make no call, and unlisted types,
 * return false, except type 22, which returns true; a non-numeric argument throws
 * NumberFormatException out of run.
 */
package script;

import com.obvilio.scene.MessageBox;

public final class CommandScript extends Script {
  /**
   * Per-instance run count used only by type 24; the constructor starts it at 0.
   */
  private long counter;

  public final boolean run(MessageBox messageBox) {
  	boolean result = false;
    int x,y,index,dir,count;
    String text,name;
    
    switch (type) {
      case 0:
        index = Integer.parseInt(getArg(0));
        x = Integer.parseInt(getArg(1));
        y = Integer.parseInt(getArg(2));
      	result = messageBox.updateTarget(index, x, y);
        break;
        
      case 1:
        index = Integer.parseInt(getArg(0));
        count = Integer.parseInt(getArg(1));
        // Bits 15 and 14 of count are copied up to bits 31 and 30: 0x8000 becomes 0x80008000,
        // 0x4000 becomes 0x40004000, and counts below 0x4000 pass unchanged.
        result = messageBox.runCommand(index, count | ((count & 32768) << 16) | ((count & 16384) << 16));
        break;
        
      case 20:
        result = messageBox.resume();
        break;
        
      case 19:
        index = Integer.parseInt(getArg(0));
        result = messageBox.pause();
        break;
        
      case 2:
        index = Integer.parseInt(getArg(0));
        count = Integer.parseInt(getArg(1));
        result = messageBox.setFlag(index, count);
        break;
        
      case 3:
        index = Integer.parseInt(getArg(0));
        x = Integer.parseInt(getArg(1));
        y = Integer.parseInt(getArg(2));
        result = messageBox.scroll(index, x, y);
        break;
        
      case 22:
        x = Integer.parseInt(getArg(0));
        y = Integer.parseInt(getArg(1));
        index = Integer.parseInt(getArg(2));
        count = Integer.parseInt(getArg(3));

        // Reports success after parsing its four arguments, without calling the MessageBox.
        result = true;
        break;
        
      // Types 5, 8, 10, 9, 18 and 23 only parse their arguments, so run returns false for them,
      // but a malformed argument still throws.
      case 5:
        index = Integer.parseInt(getArg(0));
        x = Integer.parseInt(getArg(1));
        y = Integer.parseInt(getArg(2));
        dir = Integer.parseInt(getArg(3));
        count = Integer.parseInt(getArg(4));
        break;
        
      case 8:
        index = Integer.parseInt(getArg(0));
        y = Integer.parseInt(getArg(1));
        y = Integer.parseInt(getArg(2));
        y = Integer.parseInt(getArg(3));
        y = Integer.parseInt(getArg(4));
        break;
        
      case 10:
        index = Integer.parseInt(getArg(0));
        count = Integer.parseInt(getArg(1));
        break;
        
      case 9:
        index = Integer.parseInt(getArg(0));
        count = Integer.parseInt(getArg(1));
        count = Integer.parseInt(getArg(2));
        count = Integer.parseInt(getArg(3));
        count = Integer.parseInt(getArg(4));
        break;
        
      case 18:
        index = Integer.parseInt(getArg(0));
        break;
      
      case 21:
      	index = Integer.parseInt(getArg(0));
        result = messageBox.handleEvent(index);
        break;
      	
      case 13:
      	x = Integer.parseInt(getArg(0));
      	y = Integer.parseInt(getArg(1));
      	dir = Integer.parseInt(getArg(2));
      	index = Integer.parseInt(getArg(3));
      	count = Integer.parseInt(getArg(4));
      	result = messageBox.execute(x, y, dir, index, count);
      	break;
      	
      case 24:
        index = Integer.parseInt(getArg(0));
        // The comparison uses the count from before the increment: with index 2, the first two
        // runs return false and every later run returns true.
        long current = counter;
        counter = current + 1L;
        result = current >= index;
        break;
        
      case 23:
        index = Integer.parseInt(getArg(0));
        break;
        
      case 7:
      	index = Integer.parseInt(getArg(0));
        count = Integer.parseInt(getArg(1));
        result = messageBox.activate(index);
        break;
        
      case 4:
      	result = messageBox.refresh();
      	break;
      	
      case 12:
      	index = Integer.parseInt(getArg(0));
        x = Integer.parseInt(getArg(1));
        y = Integer.parseInt(getArg(2));
        dir = Integer.parseInt(getArg(3));
        count = Integer.parseInt(getArg(4));
        // Of the five parsed arguments, only the second reaches setSpeed.
        result = messageBox.setSpeed(x);
      	break;
      	
      case 6:
      	index = Integer.parseInt(getArg(0));
      	name = getArg(1);
      	text = getArg(2);
      	// Argument 0 is numeric, while the name and text arguments are passed through as strings.
      	result = messageBox.showText(index, name, text);
      	break;
      
      case 11:
        count = Integer.parseInt(getArg(0));
        index = Integer.parseInt(getArg(1));
        text = getArg(2);
      	// showTitle receives the first argument and the third, text.
      	result = messageBox.showTitle(count, text);
      	break;

      case 25:
      	index = Integer.parseInt(getArg(0));
      	result = messageBox.selectGroup(index);
      	
      	break;
    }
    
    return result;
  }

  public CommandScript(int type, String args) {
    this.type = type;
    this.args = args;
    counter = 0L;
  }
}
