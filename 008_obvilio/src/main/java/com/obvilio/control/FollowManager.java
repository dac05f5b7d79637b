/*
 * Makes a Creature trail a moving Sprite along the same path, a fixed number of steps behind it.
 * follow fills a ring buffer of {direction, steps} entries covering the gap from the follower to
 * the target, plus any idle padding. Each update then appends the target's latest move and plays
 * back the same number of steps from the head of the buffer on the Creature. follow must run
 * before update, because update reads the target that follow stores. Directions are coded 0 idle,
 * 1 left, 2 right, 3 up and 4 down.
 */
package com.obvilio.control;

import com.obvilio.game.Creature;
import com.obvilio.game.Sprite;

public final class FollowManager {
	private Sprite target;

	// 上一次target的位置
	private int trackedX, trackedY;

	/**
	 * 跟随物体移动
	 * 
	 * @param target
	 *            被跟随的物体
	 * @param iX
	 *            跟随者的x坐标
	 * @param iY
	 *            跟随者的y坐标
	 * @param iDelay
	 *            跟随延迟的步数
	 */
	public final void follow(Sprite target, int iX, int iY, int iDelay) {
		this.target = target;
		iCursor1 = 0;
		iCursor2 = 0;
		trackedX = this.target.worldX;
		trackedY = this.target.worldY;
		int iOffsetX = trackedX - iX;
		int iDirectionX = 0;
		if (iOffsetX > 0) {
			iDirectionX = 2;
		} else if (iOffsetX < 0) {
			iDirectionX = 1;
			iOffsetX = -iOffsetX;
		}
		int iOffsetY = trackedY - iY;
		int iDirectionY = 0;
		if (iOffsetY > 0) {
			iDirectionY = 4;
		} else if (iOffsetY < 0) {
			iDirectionY = 3;
			iOffsetY = -iOffsetY;
		}
		// The idle padding makes the queued path total iDelay steps. For example, an offset of
		// (3,0) with a delay of 5 queues {0,2} and then {2,3}, so the follower stands still for
		// the target's first two steps.
		int iIdleSteps = iDelay - iOffsetX - iOffsetY;
		if (iIdleSteps > 0) {
			enqueue(0, iIdleSteps);
		}
		if (iOffsetX > 0) {
			enqueue(iDirectionX, iOffsetX);
		}
		if (iOffsetY > 0) {
			enqueue(iDirectionY, iOffsetY);
		}
	}

	// 跟随缓存，每项为 {方向, 步数}
	private int[][] moveQueue;

	// 队列的读取位置与写入位置
	private int iCursor1, iCursor2;

	/**
	 * 刷新自动移动
	 */
	public final void update() {
		int actorX = 0;
		int actorSteps = 0;
		int actorDelta = 0;
		// Only one axis is read per call, x first. A y change that comes together with an x change
		// stays pending because trackedY is left as it was, and a later call picks it up.
		if (target.worldX > trackedX) {
			actorX = target.worldX - trackedX;
			actorDelta = actorX;
			trackedX = target.worldX;
			enqueue(2, actorX);
		} else if (target.worldX < trackedX) {
			actorX = trackedX - target.worldX;
			actorDelta = actorX;
			trackedX = target.worldX;
			enqueue(1, actorX);
		} else if (target.worldY > trackedY) {
			actorSteps = target.worldY - trackedY;
			actorDelta = actorSteps;
			trackedY = target.worldY;
			enqueue(4, actorSteps);
		} else if (target.worldY < trackedY) {
			actorSteps = trackedY - target.worldY;
			actorDelta = actorSteps;
			trackedY = target.worldY;
			enqueue(3, actorSteps);
		}
		if (actorDelta == 0) {
			mover.settle();
			return;
		}
		int iRemaining = actorDelta;
		do {
			int iStep;
			int[] iAction;
			// A head entry longer than the remaining steps is shortened in place and stays at the
			// head. Otherwise the entry is used up and the read cursor wraps at 300.
			if ((iAction = moveQueue[iCursor1])[1] > iRemaining) {
				iStep = iRemaining;
				iAction[1] = iAction[1] - iRemaining;
			} else {
				iStep = iAction[1];
				iCursor1++;
				if (iCursor1 >= 300) {
					iCursor1 = 0;
				}
			}
			iRemaining -= iStep;
			switch (iAction[0]) {
				case 1:
					mover.moveLeft(iStep);
					break;
				case 2:
					mover.moveRight(iStep);
					break;
				case 3:
					mover.moveUp(iStep);
					break;
				case 4:
					mover.moveDown(iStep);
					break;
				case 0:
					// 不动。
					break;
				default:
					System.out
						.println("FollowManager::moveHandle error, direction invalid, is : "
							+ iAction[0]);
					break;
			}
		} while (iRemaining > 0);
	}

	/**
	 * 自动移动动作入队列
	 * 
	 * @param iDirection
	 * @param iLen
	 */
	private void enqueue(int iDirection, int iLen) {
		moveQueue[iCursor2][0] = iDirection;
		moveQueue[iCursor2][1] = iLen;
		iCursor2++;
		if (iCursor2 >= 300) {
			iCursor2 = 0;
		}
	}

	private Creature mover;

	public FollowManager(Creature fly) {
		moveQueue = new int[300][2];
		mover = fly;
	}
}
