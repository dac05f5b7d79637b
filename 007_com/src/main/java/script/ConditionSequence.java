/*
 * Runs a list of child scripts in order once a condition holds, resuming across calls. Until the
 * condition first matches, each call compares scene.indexOfSingle(arg 0) with arg 2 using the
 * operator code in arg 1; after a match, the condition is not tested again. Children run from the
 * saved index, the index moves past each child that returns true, and run returns true only when
 * every child has completed.
 */
package script;

import com.obvilio.scene.MessageBox;

import java.util.Vector;

public final class ConditionSequence extends Script {
  public Vector children;
  private boolean started;
  /**
   * Next child to run. It persists between calls, so a child that returned false is retried first
   * on the next call.
   */
  private int index;
  
  public final boolean run(MessageBox scene) {
  	if (!started) {
  	  MessageBox p = scene;
  	  ConditionSequence sc = this;
  	  boolean match = false;
      String name = sc.getArg(0);
      int op = Integer.parseInt(sc.getArg(1));
      int value = Integer.parseInt(sc.getArg(2));
      // This local shadows the field; the child loop below uses the field.
      int index = p.indexOfSingle(name);
      // Codes 0 to 5 mean >, <, >=, <=, == and !=; any other code leaves match false, so started
      // stays false.
      switch(op){
      	 case 0: 	match = index > value;	 break;
      	 case 1: 	match = index < value;	 break;
      	 case 2: 	match = index >= value; break;
      	 case 3: 	match = index <= value; break;
      	 case 4: 	match = index == value; break;
      	 case 5: 	match = index != value; break; 
      }
      if( !match ){
  		return false;
      }
  	} 
  	
    started = true;
    int size = children.size();
    Script element;
    for (int i = index; 
    	(i < size) && (element = (Script) children.elementAt(i)).run(scene); 
    	i++, index++);
    	
    // With no children, size is 0, so the sequence returns true as soon as its condition matches.
    if (index >= size) {
      return true;
    } else {
      return false;
    }
  }

  public ConditionSequence(int type, String args) {
    this.type = type;
    this.args = args;
    children = new Vector(10);
  }
}
