/*
 * Runs the VPN side of the client: each start command rebuilds a pool of 4000 PacketBuffers and
 * starts a control thread (run) that polls the static start_requested and shutdown_requested flags
 * every 500 ms. When a start is requested, start_process launches the VPN address activation task
 * and calls threadExecutor. threadExecutor starts the proxy, lwip, backward and forward worker
 * threads and then blocks on dpServiceLatch until one of them counts it down. configureVpnApi
 * builds the tun interface and publishes its streams and native descriptor through static fields
 * that the worker threads read. onDestroy and shutdown_service interrupt every thread and close
 * the interface.
 */
package com.mirera.android.droidproxyclient2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.FileChannel;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * DroidProxy
 * 
 * VPN service that routes the device's network traffic through the proxy
 * handler threads.
 */

public class DroidProxyService extends VpnService implements Runnable, Thread.UncaughtExceptionHandler {

	private static final String TAG = "DPService";

	/**
	 * PACKET_BUFFER_POOL_SIZE is both the number of buffers created in onStartCommand and the
	 * free-list size above which free_pbuf logs a warning.
	 */
	public static final int PACKET_BUFFER_SIZE = 1486,
			PACKET_BUFFER_POOL_SIZE = 4000;

	/**
	 * Set by configureVpnApi, and closed and nulled both by the finally block in run and by
	 * shutdown_service; in and out wrap the same descriptor.
	 */
	public static volatile ParcelFileDescriptor mInterface;
	static volatile FileChannel out;
	static volatile FileInputStream in;

	/**
	 * allocate_pbuf takes buffers from the front of this list and free_pbuf appends them to the
	 * end, so buffers rotate in first-in first-out order.
	 */
	public static List<PacketBuffer> freeBufList = new ArrayList<PacketBuffer>();
	private static List<PacketBuffer> busyBufList = new ArrayList<PacketBuffer>();
	private PacketBuffer[] packetBuffers = null;

	public static pcb_lists pcb_store;
	/**
	 * configureVpnApi sets ip1 to the address given to the tun interface.
	 */
	public static String ip1, ip_gui;

	static DatagramChannel tunnel;
	private Thread mThread, bt = null, ft = null, pt = null, lt = null;
	// runs AlivenessMonitorClient while the VPN is up
	public static Thread almt;
	// java selector to monitor UDP DatagramChannels for Linux sockets
	private Selector udpSelector;
	private PendingIntent mConfigureIntent;
	// state values used for thread control
	static volatile boolean start_requested=false, shutdown_requested=false;
	static boolean no_cellular_connectivity=false, no_wifi_connectivity=false;
	static boolean vpn_no_connectivity=false;

	static int atp_tunnel_fd;
	/**
	 * configureVpnApi sets this to the tun descriptor number, or to 0 in the NO_VPN case.
	 */
	static volatile int tun_native_fd;

	/**
	 * run parses these into the InetSocketAddress it passes to start_process, so the port string
	 * must hold a valid integer.
	 */
	private String mServerAddress = "127.0.0.1";
	private String mServerPort = "4444";
	/**
	 * Replaced by a new latch in start_process and in threadExecutor; ForwardTrafficHandler counts
	 * down the instance it was given when its loop ends, which releases threadExecutor.
	 */
	public static CountDownLatch dpServiceLatch; 
	public Builder builder;

	/**
	 * Both pool methods are static synchronized and so share the class lock, which keeps list
	 * changes from interleaving. An empty free list turns the IndexOutOfBoundsException into an
	 * "Out of pbuf!" Exception.
	 */
	static final synchronized PacketBuffer allocate_pbuf() throws Exception {
		PacketBuffer tmp;

		try {
			tmp = freeBufList.remove(0); // remove first buffer
		} catch (IndexOutOfBoundsException e) {
			throw new Exception("Out of pbuf!");
		}

		// buf_state: 0 = free, 1 = in use
		if (tmp.buf_state != 0)
			throw new Exception("pbuf still taken??? buf_id=" + tmp.buf_id);

		// Resetting buf_offset to 0 means each caller writes from the start of the buffer,
		// whatever the previous user left there.
		tmp.buf_state = 1;
		tmp.locally_created = true;
		// initialize buffer
		tmp.buf_offset=0;
		return tmp;
	}
	
	/**
	 * Marks the buffer free and appends it. The size check only logs: the buffer is added even
	 * when the list already holds more than 4000 entries.
	 */
	static final synchronized void free_pbuf(PacketBuffer b) throws Exception{
		b.buf_state=0;
		freeBufList.add(b);
		if(freeBufList.size() > PACKET_BUFFER_POOL_SIZE ) {
			Log.w(TAG, "ERROR MEMORY LEAKING");
		}
	}
	static final int pbuf_freelist_size(){
		return freeBufList.size();
	}

	/**
	 * A null intent returns without rebuilding anything. A SHUTDOWN extra of "true" only sets the
	 * flags, and so does a RESTART extra, which relies on the already running control thread to
	 * see start_requested. Any other intent sets start_requested and rebuilds the threads and the
	 * pool.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.w(TAG, "onStartCommand called!");
		if (intent == null) {
			Log.e(TAG, "intent is null!!!");
			return START_STICKY;
		}
		String shutdownstring;
		String restartstring;
		String pkg = this.getPackageName();
		shutdownstring = intent.getStringExtra(pkg + ".SHUTDOWN");
		if ((shutdownstring != null)
				&& (shutdownstring.equalsIgnoreCase("true"))) {
			Log.w(TAG, "SHUTDOWN cmd!");
			shutdown_requested = true;
			start_requested = false;
			return START_STICKY;
		} else {
			restartstring = intent.getStringExtra(pkg + ".RESTART");
			if ((restartstring != null)
					&& (restartstring.equalsIgnoreCase("true"))) {
				Log.w(TAG, "RESTART cmd!");
				shutdown_requested = false;
				start_requested = true;
				return START_STICKY;
			} else {
				shutdown_requested = false;
				start_requested = true;
			}
		}

		// Stops the previous control thread and workers before the pools are cleared, so that old
		// threads are not left holding buffers from a pool that is being rebuilt.
		if (mThread != null) {

			mThread.interrupt();
			mThread = null;
		}
		if (bt != null)
			bt.interrupt();
		if (ft != null)
			ft.interrupt();
		if (pt != null)
			pt.interrupt();
		if (lt != null)
			lt.interrupt();
		lt = null;
		pt = null;
		ft = null;
		bt = null;

		// empty all buffer pools for a fresh start!
		 freeBufList.clear();
		 busyBufList.clear();

		 // The array is new, so every slot is null and gets a fresh PacketBuffer, with buf_id
		 // running from 0 to 3999.
		 packetBuffers = new PacketBuffer[PACKET_BUFFER_POOL_SIZE];

		for (int i = 0; i < packetBuffers.length; i++) {
			if (packetBuffers[i] == null)
				packetBuffers[i] = new PacketBuffer();

			// set initial values
			packetBuffers[i].buf_id = i;
			packetBuffers[i].buf_state = 0;
			packetBuffers[i].clear_headers();
			freeBufList.add(packetBuffers[i]);
		}

		Log.w(TAG, "freeBufList has: " + freeBufList.size());

		// Start a new session by creating a new thread.
		mThread = new Thread(this, "DroidProxyThread");
		mThread.start();
		return START_STICKY;
	}

	/**
	 * Setting shutdown_requested ends the loops in run and in ForwardTrafficHandler. A status
	 * other than -1 triggers the stop task and is forced to -1 before the threads and the
	 * interface are torn down.
	 */
	@Override
	public void onDestroy() {

		Log.e(TAG, "onDestroy called!!!");
		// Stop the service and its sub-threads
		shutdown_requested = true;
		Log.w(TAG, "STATUS service status in on Destroy is "
				+ DroidProxyActivity.service_status);
		// -1: service off
		if ((DroidProxyActivity.service_status != -1)) {
			new StopServiceAsyncTask(VPNOnOffActivity.getInstance(), false)
					.execute(null, null);
			Log.w(TAG, "STATUS service status in on Destroy in if is "
					+ DroidProxyActivity.service_status);
			DroidProxyActivity.service_status = -1;
			Log.w(TAG, "STATUS service status in on Destroy in if is "
					+ DroidProxyActivity.service_status);
		}
		shutdown_service();
	}

	/**
	 * Synchronized on the service. The selector is opened once per control thread and shared by
	 * both traffic handlers. Each start request runs start_process, which blocks until the workers
	 * finish; the finally block then closes the tun streams. Without a shutdown the status becomes
	 * -2 and the loop waits for the next start request. With a shutdown it becomes -1 and the
	 * thread exits.
	 */
	@Override
	public synchronized void run() {

		try {
			udpSelector = Selector.open();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Log.i(TAG, "mThread Starting");
		// An interrupt during the sleep is only logged, so the thread ends only through
		// shutdown_requested. An interrupt during start_process's await reaches the generic catch
		// and then the finally block.
		while (!shutdown_requested) {
			if (start_requested) {
				Log.w(TAG, "Starting service run...");
				start_requested = false;

				if (LogCtl.INFO)
					Log.i(TAG, "addr:" + mServerAddress + ", port:" + mServerPort);

				InetSocketAddress server = new InetSocketAddress(
						mServerAddress, Integer.parseInt(mServerPort));

				try {
					// here is the real service!
					start_process(server);
					Log.w(TAG, "start_process returned. Service run halted!");
				} catch (PortUnreachableException e) {
					Log.e(TAG,
							"Got PortUnreachableException, network server may have stopped?");
				} catch (Exception e) {
					Log.e(TAG, "in run(), Got " + e.toString());
					e.printStackTrace();
				} finally {
					if (mInterface != null) {

						try {
							in.close();
							in = null;
							out.close();
							out = null;
							mInterface.close();
							mInterface = null;
							Log.w(TAG, "mInterface.close() before run() returns.");
						} catch (Exception e) {
							Log.w(TAG, "Exception during mInterface.close() in.close() or out.close()");
							e.printStackTrace();
						}

						in = null;
						out = null;
						mInterface = null;
					}
					
					if (LogCtl.INFO)
						Log.i(TAG, "service run halted");
					
					if (!shutdown_requested) {
						// -2: service error
						DroidProxyActivity.service_status = -2;
						if (LogCtl.DEV_MODE) {
							Log.w(TAG, "Shutdown, Dev_mode");
							VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.disconnected);
						}
						
					} else {
						DroidProxyActivity.service_status = -1;
						break;
					}
				}
			}

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Log.w(TAG, "mthread interrupted exception");
			}
		}

		Log.w(TAG, "mThread exiting...");

	}

	/**
	 * Starts the activation task in PROD or TEST mode according to SettingsActivity.testMode. If
	 * VPNOnOffActivity.isVpnIpActivated is false, it waits until dpServiceLatch is counted down,
	 * clears the flag and then starts the workers. The finally block interrupts the workers
	 * however this method exits.
	 */
	private void start_process(InetSocketAddress server) throws Exception {
		
		try {
			dpServiceLatch = new CountDownLatch(1);
			if(!SettingsActivity.testMode)
				 new vpnIpActivationAsyncTask(this,true,"PROD").execute(null,null); 
			else 
				 new vpnIpActivationAsyncTask(this,true,"TEST").execute(null,null);
				 
			if(!VPNOnOffActivity.isVpnIpActivated) {
				 dpServiceLatch.await();
				 VPNOnOffActivity.isVpnIpActivated = false;
				 threadExecutor();
				 dpServiceLatch = new CountDownLatch(1);
			} else {
				 threadExecutor();
			}
			
		} finally {
			Log.w(TAG, "while-loop broken?! closing down now");

			// destroy threads and buffers. Even if mem. leak occurs, it's
			// better than system hang
			if (bt != null)
				bt.interrupt();
			if (ft != null)
				ft.interrupt();
			if (pt != null)
				pt.interrupt();
			if (lt != null)
				lt.interrupt();
		}
	}

	/**
	 * Each worker gets this service as its uncaught-exception handler, and the backward and
	 * forward handlers share the selector and the new latch. Status 0 is published before
	 * blocking; because the latch count is 1, the first countDown, such as the one at the end of
	 * ForwardTrafficHandler's loop, returns control to start_process.
	 */
	public void threadExecutor() throws IOException, InterruptedException {
		
		Log.w(TAG,"In threadExecutor");
		
		dpServiceLatch = new CountDownLatch(1);
		
		ProxyHandler proxyhandler = new ProxyHandler();

		Thread proxy_thread = pt = new Thread(proxyhandler);
		proxy_thread.setUncaughtExceptionHandler(this);
		proxy_thread.setName("Proxy Thread handler");
		pt.start();
		
		lwipHandler lwiph= new lwipHandler();
		Thread lwip_thread = lt = new Thread(lwiph);
		lwip_thread.setUncaughtExceptionHandler(this);
		lwip_thread.setName("LWIP Thread handler");
		lt.start();
		
		BackwardTrafficHandler backwardHandler = new BackwardTrafficHandler(this,udpSelector,dpServiceLatch);
		Thread backward_thread = bt = new Thread(backwardHandler);
		backward_thread.setUncaughtExceptionHandler(this);
		backward_thread.setName("Backward traffic handler");
		bt.start();
		
		ForwardTrafficHandler forwardHandler = new ForwardTrafficHandler(udpSelector,dpServiceLatch);
		ft = new Thread(forwardHandler);
		ft.setUncaughtExceptionHandler(this);
		ft.setName("Forward traffic handler");
		ft.start();
		
		JNIHandler.vpnService = this;
		
		Log.w(TAG,"mhandler is being displayed so no error");
		// 0: service ready
		DroidProxyActivity.service_status = 0;
		dpServiceLatch.await();
		
	}
	
	// To check if some vpn is active or not
	public static boolean isAnyVpnActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] netids = cm.getAllNetworks();
        if (netids == null) {
            return false;
        }
        for(Network netid: netids) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(netid);
            if(nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
            	return true;
            }
        }
        return false;
    }

	public int configureVpnApi(String vpnip) throws Exception	{

		Log.w(TAG,"In configure vpn api ");
		transact.storeServiceStatus(1);

		if(vpnip.equals("NO_VPN")){
			tun_native_fd=0;
        	return tun_native_fd;
        }
        else
        {
            builder = new VpnService.Builder();
                    for (InstalledAppsAdapter.AppInfo app : DroidProxyActivity.selected_app_list) {
                        try {
                            builder.addAllowedApplication(app.getAppPackage());
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.w(TAG, "Package not available: " + app.getAppPackage(), e);
                        }
                    }
                Log.w(TAG,"configure vpnip  ip  = "+ vpnip);
        	    DroidProxyService.ip1 =  vpnip;
        		
		
                mInterface = builder.setSession("MyVPNService").addAddress(vpnip, 32).setConfigureIntent(mConfigureIntent)
                		.addRoute("0.0.0.0", 0)
                		.establish();
		
        		// null when the app is not prepared for the VPN, or its permission was revoked
        		if (mInterface == null) {
        			return -1;
        		}
        		in = new FileInputStream(mInterface.getFileDescriptor());
    			out = new FileOutputStream(mInterface.getFileDescriptor()).getChannel();
    			
        		tun_native_fd=mInterface.getFd();
    			return tun_native_fd;
        }
    }
	// stop and reset all services
	private void shutdown_service() {
		Log.e(TAG, "In shutdown");

		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
		if (bt != null) {
			bt.interrupt();
			bt = null;
		}
		if (ft != null) {
			ft.interrupt();
			ft = null;
		}
		if (pt != null) {
			pt.interrupt();
			pt = null;
		}
		if (lt != null) {
			lt.interrupt();
			lt = null;
		}

		
		if (mInterface != null) {
			try {
				in.close();
				in = null;
				out.close();
				out = null;
				mInterface.close();
				mInterface = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.w(TAG, "mInterface.close() called in shutdown_service");
		}
	}


	/**
	 * Only logs: the failed thread ends and is not restarted.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		Log.e(TAG,
				String.format("%s thrown %s", thread.getName(),
						e.getLocalizedMessage()));

	}


}
