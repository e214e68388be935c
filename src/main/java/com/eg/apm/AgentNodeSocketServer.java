package com.eg.apm;

import com.eg.jtm.NodeThreadPoolManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Date;

/**
 * Singleton that binds the NodeJS offload listening socket, from the configured Node port or else
 * the Node fallback list, and hands it to a daemon listener thread. The socket lives in a static
 * field, so at most one is open for this class.
 */
public final class AgentNodeSocketServer extends AgentSocketServer {

	private static AgentNodeSocketServer instance;
	private static ServerSocket serverSocket;
	
    private final String logPrefix = " ["+this.getClass().getName()+"] NodeJS - ";
	
	private static final long AGENT_SOCKET_RETRY_SLEEP_DURATION = 1 * 1000;
	/**
	 * A limit of 0 makes the retry loop below break after one pass, so every fallback port gets a
	 * single attempt after a one-second sleep.
	 */
	private static final int AGENT_SOCKET_MAX_RETRY_ATTEMPTS = 0;

	/**
	 * The constructor reads server socket port configuration from the given socket configuration.
	 * Creates server socket and hands it off to a client socket listener thread.
     */
	private AgentNodeSocketServer(BTMOffloadAPMSocketConfiguration btmSocketConfig) {
		
		/* sets success as false/ true based on result of server socket creation */
		boolean success = false;  
		try {
			/* create server socket */
			if (!isServerSocketCreated())
			{
				int portNo = btmSocketConfig.getOffloadNodeServerSocketPort();
				final boolean localHostOnly = btmSocketConfig.isBindLocalHostOnly();
				
				final String BTM_LISTEN_IP = btmSocketConfig.getOffloadServerSocketIP();
				// Only -1 skips the primary port; any other value is tried without the 1024 check
				// applied to the list.
				if(portNo!=-1) {
					serverSocket = createServerSocket(serverSocket, portNo, localHostOnly, BTM_LISTEN_IP);
				}
				String bindIp = null;
				if (serverSocket != null) {
					success = true;
					if(localHostOnly) {
						bindIp = "127.0.0.1";
					}else {
						bindIp = "0.0.0.0";
					}
					System.out.println(new Date() + logPrefix+"BTM Offload Server Socket running on port -  " +bindIp +":"+portNo);
					// serverSocket created successfully.
				}
				if (!success)
				{
					/*
					 * Couldn't create server socket.
					 * Try parsing NodeBTMOffloadPortList to create server socket
					 */
					String[] portList = btmSocketConfig.getOffloadNodePortList();
					if(portList!=null && portList.length>0) {
						for (int portInd = 0; portInd < portList.length; portInd++)
						{
							String port = portList[portInd];
							// Reset first, so a parse failure logs -1 rather than the previous
							// port.
							portNo = -1;
							try
							{
								portNo = Integer.parseInt(port);
							}
							catch (Exception e)
							{
                                APMUtils.startupLogger.warn(logPrefix + " Invalid Port No (" + portNo + ") is specified.");
								continue;
							}
							// Ports up to and including 1024 are skipped from the list.
							if (portNo <= 1024)
							{
                                APMUtils.startupLogger.warn(logPrefix + " Invalid Port No (" + portNo + ") is specified.");
								continue;
							}
							// After a successful bind, remaining entries are still parsed and may
							// log warnings, but no second socket is created.
							if (!success)
							{
								int index = 1;
								while(!success)
								{
									sleepMethod(AGENT_SOCKET_RETRY_SLEEP_DURATION);
                                    APMUtils.startupLogger.debug(logPrefix + " Using " + portNo + " Re-attempt (" + index + ") to create server socket ...");
									/* create server socket */
									serverSocket = createServerSocket(serverSocket, portNo, localHostOnly, BTM_LISTEN_IP);
									if (serverSocket != null)
									{
										success = true;
										// This line prints only the port, not the bind address.
										System.out.println(new Date() +logPrefix+"BTM Offload NodeJS Server Socket running on port : "+portNo);
										/* serverSocket created successfully. */
									}
									if(index > AGENT_SOCKET_MAX_RETRY_ATTEMPTS)
									{
										break; /* proceed onto next port list item */
									}
									index = index+1;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
            APMUtils.startupLogger.error(logPrefix + " Unable to create server socket due to {} ... {} ", e.getMessage(), e);
		} finally {
			// Runs even after an exception; success is true only when serverSocket is non-null, so
			// the listener always gets a bound socket.
			if (success)
			{
	            APMUtils.startupLogger.info(logPrefix + " Agent Server Socket has been created successfully");
	            
	            NodeThreadPoolManager.getThreadPoolManager(true, btmSocketConfig.getOffloadWorkers(), 
	            		btmSocketConfig.getQueueSize());
	            
	
				/* get server socket instance and pass it NodeClientSocketListener instance */
				NodeClientSocketListener clientSockListener = new NodeClientSocketListener(serverSocket);
				Thread clientSockListenerThread = new Thread(clientSockListener);
				clientSockListenerThread.setName("NodeJS_ClientSocketListener");
				// Daemon, so the listener never keeps the JVM alive by itself.
				clientSockListenerThread.setDaemon(true);
				clientSockListenerThread.start();
                APMUtils.startupLogger.debug(logPrefix + " Server Socket instance is handed off to NodeClientSocketListener !!!");
			}
			else
			{
                APMUtils.startupLogger.error(logPrefix + " Unable to create agent server socket, returning without NodeJS BTM Server Socket creation ... ");
                APMUtils.startupLogger.error(logPrefix + " Please specify available port to \"{}\" in (manager)eg_tests.ini under [{}] section, RESTART agent.",
								"NodeJSAgentServerSocketPortOrder", "AGENT_SOCKET_SETTINGS");
			}
		}
	}
	
	/**
	 * This method checks, whether server socket is created or not
	 * 
	 * @return true if server socket is created successfully, 
	 * 		   false otherwise.
	 */
	public static boolean isSocketServerStarted() {
		// An instance whose socket failed to bind reports false.
		if(instance != null && isServerSocketCreated()) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * This method creates the singleton instance of
	 * AgentNodeSocketServer class.
     */
	 
	public static AgentNodeSocketServer startServer(final BTMOffloadAPMSocketConfiguration socketConfig ) {
		// Construction happens under the class lock and may sleep one second per fallback port,
		// blocking other callers meanwhile. A failed instance is still stored and returned on
		// later calls until closeServerSocket resets it.
		if(instance==null) {
			synchronized (AgentNodeSocketServer.class) {
				if(instance==null) {
					instance = new AgentNodeSocketServer(socketConfig);
				}
			}
		}
		return instance;
	}
	
	/**
	 * Utility method to check whether server socket is created or not
	 * 
	 * @return true if server socket is created successfully,
	 * 		   false otherwise.
	 */
	public static boolean isServerSocketCreated() {
		if (serverSocket == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Closes the socket, drops the singleton and clears the Node worker pool. The field is nulled
	 * even when the socket was already closed, so the next constructor binds a new one.
	 */
	public static void closeServerSocket() {
		if (serverSocket != null) {
			try {
				if (!serverSocket.isClosed()) {
					serverSocket.close();
					APMUtils.startupLogger.warn(" eG APM - NodeJS BTM Offload Server Socket Closed");
				}
		    } catch (IOException e) {
		    	APMUtils.startupLogger.error(" I/O Error when try to close NodeJS server socket port  : ",e);
		    }
			serverSocket = null;
		}
		if(instance!=null) {
			instance=null;
		}
		NodeThreadPoolManager tpm = NodeThreadPoolManager.getInstance();
		if(tpm != null) {
			tpm.clearThreadPoolManager();
			tpm =null;
			APMUtils.startupLogger.warn(" Cleared ThreadPoolManager for eG APM - NodeJS BTM");
		}
	}
	
}
