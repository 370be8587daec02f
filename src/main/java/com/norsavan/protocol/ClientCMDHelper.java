/*
 * Connects command objects to the socket layer. Before an outgoing ClientCommand is written to the
 * SocketClient, it gets a sequence number and CommandFactory encodes it. Each incoming frame is
 * parsed back into a ServerCommand and passed to the single CommandListener, which also receives
 * the socket's connect and close events. The sequence number is shared state under a lock: each
 * send increments it, and each received frame overwrites it with the server's number, so the next
 * send continues from the server's count. getInstance creates one shared instance and sets the log
 * level the first time.
 */
package com.norsavan.protocol;

import com.norsavan.protocol.cmd.ClientCommand;
import com.norsavan.protocol.cmd.CommandFactory;
import com.norsavan.protocol.cmd.ServerCommand;
import com.norsavan.protocol.log.LogUtil;
import com.norsavan.protocol.other.ProtocolUtil;

//本类负责与sever通信


public class ClientCMDHelper implements SocketClientHandler.OnSocketListener {
    private String key;
    private SocketClient nettyClient;
    private CommandListener listener;
    /**
     * A short, so incrementing past 32767 wraps to -32768.
     */
    private short SerNum = 0;
    private Object lock =  new Object();

    private static ClientCMDHelper instance;

    public ClientCMDHelper() {
        nettyClient = new SocketClient();
        nettyClient.setOnSocketListener(this);
    }



    public static synchronized ClientCMDHelper getInstance() {

        if (instance == null) {
            instance = new ClientCMDHelper();
            LogUtil.Default_LogLevel = 2;
        }
        return instance;
    }

    public boolean isConnected() {
        return nettyClient.isConnected();
    }

    public void connectToServer(String host, int port) {
        // Clears the key from any earlier session before connecting; it holds nothing until setKey
        // is called for the new connection.
        this.key = "";
        nettyClient.connect(host,port );
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    public void closeServer() {
    	nettyClient.close();
    }

    public void sendCMD(ClientCommand command) {

        if (LogUtil.debug(2)) {
            LogUtil.log(getClass().getSimpleName()+"sending " + command.getClass().getSimpleName()
                    + " command", 2);
            LogUtil.log(ProtocolUtil.dumpObjectValue(command), 2);
        }
        // The increment and assignment share the lock with onSocketReceiveData, which can
        // overwrite SerNum from the socket's thread while a send is in progress.
        synchronized (lock) {
            SerNum++;
            command.setSerNum(SerNum);
        }
        //使用getCommandByte
        byte[] buffer = CommandFactory.getInstance().getCommandByte(command);
        nettyClient.send(buffer);
        if (LogUtil.debug(2)) {
            LogUtil.log(getClass().getSimpleName()+"send " + command.getClass().getSimpleName()
                    + " command successfully", 2);
        }

    }
	//获取Bytes
    public byte[] getCommandBytes(ClientCommand cmd) {
    	
    	// Encodes a command without assigning a sequence number and without sending it.
    	return CommandFactory.getInstance().getCommandByte(cmd);  	
    }


    // 接收到消息，解析成命令，回调

    public void setCommandListener(CommandListener Listener) {
        // Only one listener is held: setting another replaces it, and with null the events are
        // dropped.
        listener = Listener;
    }

    @Override
    public void onSocketConnected() {
        if (listener != null) {
            listener.onSocketConnected();
        }
    }

    @Override
    public void onSocketClosed() {
        if (listener != null) {
            listener.onSocketClosed();
        }
    }

    @Override
    public void onSocketReceiveData(byte[] bytes) {
        ServerCommand cmd = null;
        try {
            // Parse failures are swallowed here; the null result then takes the else branch below.
            cmd = CommandFactory.getInstance().parseServerCMD(bytes);
        } catch (Exception e) {
        }

        if (cmd != null) {
        	synchronized (lock) {
        		// Adopts the server's number, so if the server replies with 7, the next sendCMD
        		// increments to 8.
        		SerNum = cmd.getSerNum();
			}
        	
            //解码成功后打印命令内容
            if (LogUtil.debug(2)) {
                LogUtil.log(getClass().getSimpleName()+ "read " + cmd.getClass().getSimpleName()
                        + " command success", 2);
                LogUtil.log(ProtocolUtil.dumpObjectValue(cmd), 2);
            }
            if (listener != null) {
                listener.onReceiveCommand(cmd);
            }
        } else {
            if (LogUtil.debug(4)) {
                LogUtil.log(getClass().getSimpleName()+"read command fail", 4);
            }
        	// Even a frame that does not parse into a command still updates the sequence number
        	// from its raw bytes, as long as it passes checkData.
        	if(CommandFactory.getInstance().checkData(bytes)){       		
        		short temp = CommandFactory.getInstance().getSerNum(bytes);
        		synchronized (lock) {
        			SerNum = temp;
    			}       		
        	}
        }
    }

    /**
     * Receives decoded commands plus the connect and close events forwarded from the socket
     * handler.
     */
    public interface CommandListener {


        public void onSocketConnected();

        public void onSocketClosed();

        public void onReceiveCommand(ServerCommand cmd);
    }
}
