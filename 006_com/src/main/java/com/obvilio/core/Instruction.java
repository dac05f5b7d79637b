/*
 * Base type for script actions, whose check is called repeatedly and returns true once the action
 * has finished.
 */
package com.obvilio.core;

import com.obvilio.game.StoryController;

/**
* 一个可以执行的指令动作抽象类
 * 包括脚本中的那些动作
*/
public abstract class Instruction {
    public int opcode;
    public String args;

    //判断是否执行完毕
    public abstract boolean check(StoryController ctx);

    /**
     * args 以 %#% 分隔，返回第 argIndex 个参数
     */
    public final String getArg(int argIndex) {
        int start;
        int end;
        // For "7%#%3%#%9", index 1 gives "3", and any index past the last gives "9", the final
        // argument.
        for (start = 0; (end = args.indexOf("%#%", start)) >= 0 && --argIndex >= 0; start = end + "%#%".length()) {
        }

        if (end < 0) {
            return args.substring(start, args.length());
        }

        return args.substring(start, end);
    }
}
