/*
 * Starts a game thread for a MIDlet. Each entry point reads the AppID and FID application
 * properties, logs them, parses them as ints and passes them with fixed values into a new
 * GameThread, which it starts at once. launch forwards the caller's game type, scene and flag;
 * launchAlternate ignores gameType and gameScene, substitutes fixed values and passes flag in a
 * different argument position.
 */
package app.launch;

import app.prop.AppProperties;
import com.obvilio.scene.GameCallback;
import game.engine.core.task.GameThread;

import javax.microedition.midlet.MIDlet;

public final class GameLauncher {
	
  public static void launch(MIDlet owner, int gameType, int gameScene, int flag, GameCallback callback) {
  	String appID = AppProperties.readProperty(owner, "AppID");
  	System.out.println(new StringBuffer().append("read AppID:").append(appID).toString());
  	// A missing or non-numeric property makes parseInt throw NumberFormatException, and no thread
  	// is started.
  	int nAppID = Integer.parseInt(appID);
  	String fid = AppProperties.readProperty(owner, "FID");
  	System.out.println(new StringBuffer().append("read FID:").append(fid).toString());
  	int nfid = Integer.parseInt(fid);
  	GameThread gameThread = new GameThread(owner, callback, gameType, 56, nAppID, nfid, gameScene, 0, 0, flag);
  	gameThread.start();
  }
  
  public static void launchAlternate(MIDlet owner, int gameType, int gameScene, int flag, GameCallback callback){
  	String appID = AppProperties.readProperty(owner, "AppID");
  	System.out.println(new StringBuffer().append("read AppID:").append(appID).toString());
  	int nAppID = Integer.parseInt(appID);
  	String fid = AppProperties.readProperty(owner, "FID");
  	System.out.println(new StringBuffer().append("read FID:").append(fid).toString());
  	int nfid = Integer.parseInt(fid);
  	
  	GameThread gameThread = new GameThread(owner, callback, 1, 56, nAppID, nfid, 6, 0, flag, 95);
  	gameThread.start();
  }
  
  private GameLauncher() { }
}
