package com.eg.apm;

import com.eg.jtm.ThreadPoolManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Date;

/**
 * Singleton that binds the Java offload listening socket, from the configured port or else the
 * fallback list, and hands it to a daemon listener thread. The socket lives in a static field, so
 * at most one is open for this class.
 */
public final class AgentJavaSocketServer extends AgentSocketServer {

	private static AgentJavaSocketServer instance = null;
	private static ServerSocket serverSocket = null;
	
    private final String logPrefix = " ["+this.getClass().getName()+"] Java - ";
	
	private static final long AGENT_SOCKET_RETRY_SLEEP_DURATION = 1 * 1000;
	/**
	 * With a limit of 0 the retry loop below breaks after its first pass. Each fallback port
	 * therefore gets exactly one attempt, made after a one-second sleep.
	 */
	private static final int AGENT_SOCKET_MAX_RETRY_ATTEMPTS = 0;

	/**
	 * The constructor reads server socket port configuration from the given socket configuration.
	 * Creates server socket and hands it off to a client socket listener thread.
     */
	private AgentJavaSocketServer(BTMOffloadAPMSocketConfiguration btmSocketConfig) {
		
		/* sets success as false/ true based on result of server socket creation */
		boolean success = false;  
		try {
			/* create server socket */
			if (!isServerSocketCreated()) {
				int portNo = btmSocketConfig.getOffloadJavaServerSocketPort();
				final boolean localHostOnly = btmSocketConfig.isBindLocalHostOnly();
				
				final String BTM_LISTEN_IP = btmSocketConfig.getOffloadServerSocketIP();
				// -1 means no primary port. Any other value is tried as given, even one the
				// fallback list would reject, such as 80.
				if(portNo!=-1) {
					serverSocket = createServerSocket(serverSocket, portNo, localHostOnly, BTM_LISTEN_IP);
				}
				String bindIp = null;
				if (serverSocket != null) {
					success = true;
					// serverSocket created successfully.
					if(localHostOnly) {
						bindIp = "127.0.0.1";
					}else {
						bindIp = "0.0.0.0";
					}
					System.out.println(new Date() +  logPrefix + " BTM Offload Server Socket running on port -  " +bindIp +":"+portNo);
				}
				if (!success) {
					/*
					 * Couldn't create server socket.
					 * Try parsing JavaBTMOffloadPortList to create server socket
					 */
					String[] portList = btmSocketConfig.getOffloadJavaPortList();
					if (portList != null && portList.length > 0) {
						for (int portInd = 0; portInd < portList.length; portInd++) {
							String port = portList[portInd];
							// Reset first, so a parse failure logs -1 rather than the previous
							// port.
							portNo = -1;
							try {
								portNo = Integer.parseInt(port);
							} catch (Exception e) {
                                APMUtils.startupLogger.warn("{}  Invalid Port No {} is specified.", logPrefix, portNo);
								continue;
							}
							// Ports up to and including 1024 are skipped; only 1025 and above are
							// tried from the list.
							if (portNo <= 1024) {
                                APMUtils.startupLogger.warn("{}  Invalid Port No {} is specified.", logPrefix, portNo);
								continue;
							}
							// Once a port binds, later entries are still parsed and may still log
							// warnings, but no further socket is created.
							if (!success) {
								int index = 1;
								while (!success) {
									sleepMethod(AGENT_SOCKET_RETRY_SLEEP_DURATION);
                                    APMUtils.startupLogger.debug("{}  Using {}  Re-attempt {}  to create server socket ...", logPrefix, portNo, index);
									/* create server socket */
									serverSocket = createServerSocket(serverSocket, portNo, localHostOnly, BTM_LISTEN_IP);
									if (serverSocket != null) {
										success = true;
										// serverSocket created successfully.
										if(localHostOnly) {
											bindIp = "127.0.0.1";
										}else {
											bindIp = "0.0.0.0";
										}
										System.out.println(new Date() + logPrefix + " BTM Offload Server Socket running on port -  " +bindIp +":"+portNo);
									}
									if (index > AGENT_SOCKET_MAX_RETRY_ATTEMPTS) {
										break; /* proceed onto next port list item */
									}
									index = index + 1;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			APMUtils.startupLogger.error("{} Unable to create server socket due to {} ... ", logPrefix, e);
		}finally {
			// Runs even after an exception. success is set only once serverSocket is non-null, so
			// the listener is never handed a null socket.
			if(success) {
				APMUtils.startupLogger.info("{} Agent Server Socket has been created successfully ", logPrefix);
				// The worker pool is set up before the listener thread starts.
				ThreadPoolManager.getThreadPoolManager(true, btmSocketConfig.getOffloadWorkers(), 
						btmSocketConfig.getQueueSize());
				
				/* get server socket instance and pass it ClientSocketListener instance */
				ClientSocketListener clientSockListener = new ClientSocketListener(serverSocket);
				Thread clientSockListenerThread = new Thread(clientSockListener);
				clientSockListenerThread.setName("Client Socket Listener");
				// Daemon, so the listener never keeps the JVM alive on its own.
				clientSockListenerThread.setDaemon(true);
				clientSockListenerThread.start();
				APMUtils.startupLogger.debug("{}Server Socket instance is handed off to ClientSocketListener !!!", logPrefix);
			}else {
				APMUtils.startupLogger.error("{}Unable to create agent server socket, returning without socket creation ... ", logPrefix);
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
		// Both checks are needed: an instance whose socket failed to bind reports false.
		if(instance != null && isServerSocketCreated()) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * This method creates the singleton instance of
	 * AgentJavaSocketServer class.
     */
	public static AgentJavaSocketServer startServer(final BTMOffloadAPMSocketConfiguration socketConfig ) {
		// The constructor runs under the class lock, so with fallback ports a second caller can
		// block about one second per list entry. The instance is stored even when nothing was
		// bound; later calls return it without retrying until closeServerSocket clears it.
		if(instance==null) {
			synchronized (AgentJavaSocketServer.class) {
				if(instance==null) {
					instance = new AgentJavaSocketServer(socketConfig);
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
	private static boolean isServerSocketCreated() {
		if (serverSocket == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Closes the socket, drops the singleton and clears the worker pool so a later startServer
	 * builds afresh. The field is nulled even when the socket was already closed, so the next
	 * constructor binds a new one.
	 */
	public static void closeServerSocket() {
		if (serverSocket != null) {
			try {
				if (!serverSocket.isClosed()) {
					serverSocket.close();
					APMUtils.startupLogger.warn(" eG APM - Java BTM Offload Server Socket Closed");
				}
		    } catch (IOException e) {
		    	APMUtils.startupLogger.error(" I/O Error when try to close server socket port  : {}",e);
		    }
			serverSocket = null;
		}
		if(instance!=null) {
			instance=null;
		}
		ThreadPoolManager tpm = ThreadPoolManager.getInstance();
		if(tpm != null) {
			tpm.clearThreadPoolManager();
			tpm =null;
			APMUtils.startupLogger.warn(" Cleared ThreadPoolManager for eG APM - Java BTM");
		}
	}

	/**
	 * Starts the server with the settings of eg_tests.ini, serves until standard input ends, then
	 * closes it.
	 */
	public static void main(String[] args) throws IOException {
		startServer(new BTMOffloadAPMSocketConfiguration());
		if (!isSocketServerStarted()) {
			System.err.println(new Date() + " Java BTM Offload Server Socket not started; check [AGENT_SOCKET_SETTINGS] of config/eg_tests.ini");
			closeServerSocket();
			System.exit(1);
		}
		while (System.in.read() != -1) {
			// serve until standard input ends
		}
		closeServerSocket();
		System.out.println(new Date() + " Java BTM Offload Server Socket closed");
	}

}
