/*
 * Base class shared by the Java and NodeJS agent socket servers, which call createServerSocket for
 * a configured port and, on null, walk a fallback port list, calling sleepMethod before each
 * attempt. Each construction first calls ComponentWatcherTracker.isWatcherNull(true). Socket
 * failures surface as a null return and log output, never as exceptions to the caller.
 */
package com.eg.apm;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public abstract class AgentSocketServer {
	
	/**
	 * Uses the runtime class name, so messages logged here name the concrete subclass.
	 */
	private final String logPrefix = " ["+ this.getClass().getName() + "] ";
	
	public AgentSocketServer()
	{
		ComponentWatcherTracker.isWatcherNull(true);
	}
	
	private void closeServerSocket(ServerSocket ss)
	{
		try
		{
			if(ss != null && !ss.isClosed())
			{
				ss.close();
			} 	
	    } catch (IOException e) {
				APMUtils.startupLogger.error("{} I/O Error when try to close server socket port  : {} ", logPrefix, e);
		}
		ss = null;
	}
    
	/**
	 * Closes the given socket first, then binds a new one on loopback only or on all interfaces.
	 * Returns null on any failure instead of throwing, and callers test for null; a socket that
	 * failed to bind is closed.
	 */
	protected ServerSocket createServerSocket(ServerSocket serverSocket, int port, boolean isLocalHost, String BTM_LISTEN_IP)
	{
		// Closing the old socket first frees its port before the new bind; the caller must still
		// store the returned socket in its own field.
		closeServerSocket(serverSocket);
		String bindIp = null;
        APMUtils.startupLogger.info("{} isBTMOffloadLocalhostOnly : {} ", logPrefix, isLocalHost);
		// true limits clients to the local machine; false listens on every interface.
		if(isLocalHost) {
			bindIp = "127.0.0.1";
		}else {
			bindIp = "0.0.0.0";
		}
		
		ServerSocket newSocket = null;
		try {
			// Create server socket for client connection listeners.
			newSocket = new ServerSocket();
			// The socket is created unbound and bound separately, so if bind fails newSocket is
			// already non-null and gets closed below.
			newSocket.bind(new InetSocketAddress(bindIp, port));
            APMUtils.startupLogger.info("{} Java BTM Offload Server Socket is listening on bindIp: {} \t serverSocketPort: {} ", logPrefix, bindIp, port);
			return newSocket;
			
		} catch (IOException ie) {
			System.err.println("Java BTM Offload - Unable to create agent server socket on port :"+port+". Port may be already in use. " +ie.getMessage());
			APMUtils.startupLogger.error("{} Java BTM Offload - Unable to create agent server socket on port : {} \t . Port may be already in use. {} ", logPrefix, port, ie);
		} catch (SecurityException se) {
			System.err.println("Java BTM Offload - Security Manager settings not allowing to create server socket "+se.getMessage());
			APMUtils.startupLogger.error("{} Java BTM Offload - Security Manager settings not allowing to create server socket{}", logPrefix, se);
		} catch (IllegalArgumentException iae) {
			System.err.println("Java BTM Offload - Specified server socket port " + port + " is out of range or invalid "+iae.getMessage());
			APMUtils.startupLogger.error("{} Given agent server socket port is out of range or invalid :{} {}", logPrefix, port, iae);
		} catch (Exception e) {
			System.err.println("Java BTM Offload - Unable to create server socket due to " + e.getMessage());
			APMUtils.startupLogger.error("{} Java BTM Offload - Unable to create server socket due to {}", logPrefix, e);
		}
		// Reached only after one of the catches above.
		closeServerSocket(newSocket);
		return null;
	}
	
	protected void sleepMethod(long millis) {
		try {
		   // Any failure, including interruption, is only logged, so the retry loop goes on.
		   Thread.sleep(millis);					
		} catch (Exception e) {
          APMUtils.startupLogger.error("{} Unable to sleep   : {}", logPrefix, e);
		}
	}

}
