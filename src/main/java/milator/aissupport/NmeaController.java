package milator.aissupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class NmeaController {
	private static final int UNDEFINED=-1;
	private static final int START_AIS=0;
	private static final int STOP_AIS=1;
	private Context _context=null;

	private NmeaInstrumentsService mBoundService=null;
	private int _serviceRequest=UNDEFINED;
	private boolean mIsBound=false;


	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, 
				IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mBoundService = ((NmeaInstrumentsService.LocalBinder)service).getService();
			mIsBound=true;
			if(mBoundService!=null && _serviceRequest!=UNDEFINED){
					if(_serviceRequest==START_AIS)
						startAisBody();
					else if(_serviceRequest==STOP_AIS)
						stopAisBody();
					_serviceRequest=UNDEFINED;
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;

		}
	};	

	public NmeaController(Context context) {
		super();
		_context=context;
		this.mBoundService=null;
		this._serviceRequest=UNDEFINED;
		this.mIsBound=false;
	}
	
	private void disconnectFromService() {

				if (mBoundService!=null) {
					_context.unbindService(mConnection);
					mBoundService=null;
				}

	}	

	public void OnActivityResume(){}

	public void OnActivityPause(){
		disconnectFromService();

	}

	public void startAis() {

		if(mBoundService!=null){	
			startAisBody();
			return;
		}	
		
		this._serviceRequest=START_AIS;		
		_context.startService(new Intent(_context, NmeaInstrumentsService.class));

		_context.bindService(new Intent(_context, NmeaInstrumentsService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
	


	


	public void stopAis() {	

		if(!NmeaInstrumentsService.getNmeaInstrumentsOn())
			return;

		if(mBoundService!=null)
			stopAisBody();
		else{	
			this._serviceRequest=STOP_AIS;
			_context.bindService(new Intent(_context, NmeaInstrumentsService.class), mConnection, Context.BIND_AUTO_CREATE);
		}
	}


	private void shutdownServiceIfNecessary(int framework) {
		_context.stopService(new Intent(_context, NmeaInstrumentsService.class));
	}
	
	private void stopAisBody(){
		this.mBoundService.stopAis();
		disconnectFromService();
		shutdownServiceIfNecessary(-1);
	}
	
	private void startAisBody(){
			try{
				this.mBoundService.startAis();
			}
			catch(Exception ex){
			}
	}

}
