/*
 * Writes debug, error and warning lines to logcat under the evaluator's TAG. Messages are written
 * only when the evaluator singleton reports debug mode; otherwise they are dropped.
 */
package app.solmevan;

import android.util.Log;

import com.quavatro.iknetevaluator.IkSolmeVanEvaluator;

public class NetLog {

    public static void logDebug(String msg){
        if(IkSolmeVanEvaluator.getInstance().isDebug()){
            Log.d(IkSolmeVanEvaluator.TAG, msg);
        }
    }

    public static void logError(String msg){
        if(IkSolmeVanEvaluator.getInstance().isDebug()){
            Log.e(IkSolmeVanEvaluator.TAG, msg);
        }
    }

    public static void logWarn(String msg){
        if(IkSolmeVanEvaluator.getInstance().isDebug()){
            Log.w(IkSolmeVanEvaluator.TAG, msg);
        }
    }
}
