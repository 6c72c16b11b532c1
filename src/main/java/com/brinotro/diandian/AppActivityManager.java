/*
 * Keeps a process-wide, lazily created stack of activities so they can all be closed at once.
 * Callers push an activity when it starts and remove it when it ends, and finishAll works from the
 * newest entry down. Nothing here synchronizes the singleton or the stack.
 */
package com.brinotro.diandian;

import android.app.Activity;
import android.util.Log;

import java.util.Stack;

public final class AppActivityManager {

    private static AppActivityManager instance = null;
    private Stack<Activity> activityStack;

    private AppActivityManager(){}

    public static AppActivityManager getInstance(){
        if (instance == null) {
            instance = new AppActivityManager();
        }
        return instance;
    }

    public void pushActivity(Activity activity) {
        if (activityStack == null) {
            activityStack = new Stack<>();
        }
        activityStack.add(activity);
        Log.d("MyActivityManager ", "size = " + activityStack.size());
    }

    public void finishAll() {
        if (activityStack != null) {
            // Each pass removes the top entry before finishing it, so the loop shrinks the stack
            // and ends when it is empty.
            while (activityStack.size() > 0) {
                Activity activity = activityStack.lastElement();
                if (activity == null) {
                    // removeActivity ignores null, so without this return a null top entry would
                    // loop forever; any entries below it stay on the stack.
                    return;
                }
                removeActivity(activity);
                activity.finish();
            }
        }
    }

    public void removeActivity(Activity activity) {
        if (activityStack != null && activityStack.size() > 0 && activity != null) {
            activityStack.remove(activity);
        }
    }
}
