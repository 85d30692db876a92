/*
 * Keeps a foreground service running for as long as a caller-supplied notification is set. The
 * notification sits in a static field. startService stores it before it starts the service,
 * onStartCommand promotes the service to the foreground with it, and stopService clears it before
 * it stops the service. A start with no stored notification makes the service stop itself at once.
 */
package ccc71.at.icons;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class service extends Service {

	public static final int NOTIFICATION_ID = 1;
    /**
     * Shared by the static helpers and the running instance. Null means no foreground notification
     * is wanted.
     */
    private static Notification service_notification;

	public static void startService(Context context, Notification notification) {
		Log.i("at_icons", "Starting service");
		Context ctx = context.getApplicationContext();
        service_notification = notification;  
        Intent intent = new Intent(ctx, service.class);
		try
		{
            ctx.startService(intent);
		}
		catch (SecurityException e) {
	        // A refused start is only logged, and the notification stays stored.
	        Log.w("at_icons", "Cannot run at_service",e);			
		}
    }

	 /**
	  * Stop the notification
	  * @param context The context to stop the service
	  */
    public static void stopService(Context context) {
    	Log.i("at_icons", "Stopping service"); 
    	if (service_notification != null) {
    		service_notification = null;
    		Context ctx = context.getApplicationContext();
    		Intent intent = new Intent(ctx, service.class);
            ctx.stopService(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (service_notification != null) {
	    	Log.i("at_icons", "Adding foreground notification");
	        startForeground(NOTIFICATION_ID, service_notification);
	    	// The system may restart a sticky service in a new process. There the static field is
	    	// null again, so the restart takes the stop branch.
	    	return START_STICKY;
        }
    	else {
    		stopSelf();
    		//returning START_NOT_STICKY means no recreate
        	return START_NOT_STICKY;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onDestroy() {
       	Log.i("at_icons", "Removing notification");
        stopForeground(true);
    }
}
