/*
 * Runs every child on each call, even after one returns false, and returns true only when all of
 * them returned true; an empty group returns true.
 */
package script;

import com.obvilio.scene.MessageBox;

import java.util.Vector;

public final class GroupScript extends Script {
  public Vector children;

  public final boolean run(MessageBox scene) {
  	int count = 0;
  	int size = children.size();
  	
  	for (int i = 0; i < size; i++) {
      if (((Script) children.elementAt(i)).run(scene)) {
        count++;
      }
    }
    if (count >= size) {
      return true;
    } else {
      return false;
    }
  }

  public GroupScript(int type, String args) {
    this.type = type;
    this.args = args;
    children = new Vector(10);
  }
}
