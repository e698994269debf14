/*
 * Each broadcast delivered to this receiver shows a toast and then starts ForegroundService with
 * the start-foreground action.
 */
package app.norvirix.instadownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

public class BootReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Toast.makeText(context, "Boot Receiver..", Toast.LENGTH_LONG).show();
		
		Intent in = new Intent(context,ForegroundService.class);
		in.setAction("app.norvirix.instadownload.foregroundservice.action.startforeground");
		
		// From Android O onward an app in the background may not call startService, so
		// startForegroundService is used there.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
			context.startForegroundService(in);
		else
			context.startService(in);
	}

}
