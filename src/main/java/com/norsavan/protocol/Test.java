/*
 * Runs a command-line client that connects to the server and steps through login by reacting to
 * each server command. A login permit supplies the key and leads to a login command, and the login
 * response leads to a device-list request. A device list leads to a timer query for its first
 * device, while exception and register results are only printed. The connection is opened on its
 * own thread, and when the socket closes the client reconnects by calling initClientCMDHelper
 * again.
 */
package com.norsavan.protocol;

import com.norsavan.protocol.cmd.ServerCommand;
import com.norsavan.protocol.cmd.client.CMD02_Login;
import com.norsavan.protocol.cmd.client.CMD04_GetAllDeviceList;
import com.norsavan.protocol.cmd.client.CMD24_QueryTimer;
import com.norsavan.protocol.cmd.server.CMD01_ServerLoginPermit;
import com.norsavan.protocol.cmd.server.CMD03_ServerLoginRespond;
import com.norsavan.protocol.cmd.server.CMD05_ServerRespondAllDeviceList;
import com.norsavan.protocol.cmd.server.CMD49_ServerRegisterWithMethodResult;
import com.norsavan.protocol.cmd.server.CMDFF_ServerException;
import com.norsavan.protocol.object.AppEnv;
import com.norsavan.protocol.object.device.Device;
import com.norsavan.protocol.object.device.TranDevice;

import java.util.Iterator;

public class Test implements ClientCMDHelper.CommandListener {

    public static void main(String[] args) {
        Test test = new Test();

        test.client();


    }

    private void client() {

        initClientCMDHelper();
    }


    /***
     * 连接cloud server
     */
    private void initClientCMDHelper() {
        final ClientCMDHelper helper = ClientCMDHelper.getInstance();
        // On reconnect this sets the same listener object again, so events are not delivered
        // twice.
        helper.setCommandListener(this);


        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The host comes from the "host" system property, with a fixed fallback
                    // address; the port is always 220.
                    helper.connectToServer(System.getProperty("host", "203.0.113.10"), 220);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }).start();

    }

    @Override
    public void onReceiveCommand(ServerCommand cmd) {
        ClientCMDHelper helper = ClientCMDHelper.getInstance();
        // CMDByte is a signed byte, so -1 is the 0xFF exception command; 0x49 is the register
        // result.
        switch (cmd.CMDByte) {
            case -1:
                CMDFF_ServerException cmdFF = (CMDFF_ServerException) cmd;
                System.out.println(cmdFF.info);
                break;
            case 1:
                CMD01_ServerLoginPermit cmd01_ServerLoginPermit = (CMD01_ServerLoginPermit) cmd;
                // connectToServer clears the key on every connection, so it has to be taken from
                // each new permit before the login command is sent.
                helper.setKey(cmd01_ServerLoginPermit.key);
                AppEnv appEnv = new AppEnv("Android%10000", null, 10000, null, null, null, null);
                    CMD02_Login cmd02_Login = new CMD02_Login("13800000000%10004", "PASSWORD_PLACEHOLDER", 0, appEnv);
                    helper.sendCMD(cmd02_Login);
                break;
            case 3:
                CMD03_ServerLoginRespond cmd03 = (CMD03_ServerLoginRespond) cmd;
                System.out.println(cmd03.info.env);
                // The device-list request goes out only after a login response has arrived, so it
                // always follows a successful round of the login step.
                CMD04_GetAllDeviceList cmd04_GetAllDeviceList = new CMD04_GetAllDeviceList();
                helper.sendCMD(cmd04_GetAllDeviceList);

                break;
            case 5:
                CMD05_ServerRespondAllDeviceList cmd05 = (CMD05_ServerRespondAllDeviceList) cmd;
                // 只查询列表中的第一个设备
                Iterator<TranDevice> iterator = cmd05.deviceList.iterator();
                // An empty device list sends nothing.
                if (iterator.hasNext()) {
                    Device device = iterator.next();
                    if (device instanceof TranDevice) {
                        TranDevice tranDevice = (TranDevice) device;
                        // The timer query targets the device by its id from the list reply.
                        CMD24_QueryTimer cmd24_QueryTimer = new CMD24_QueryTimer(tranDevice.id);
                        helper.sendCMD(cmd24_QueryTimer);
                    }

                }
                break;

            case 0x49:
                CMD49_ServerRegisterWithMethodResult cmd49 = (CMD49_ServerRegisterWithMethodResult) cmd;
                System.out.println(cmd49.token);
                break;

            default:
                break;

        }

    }

    @Override
    public void onSocketConnected() {
    }

    @Override
    public void onSocketClosed() {
        System.out.println("closesocket");
        // Reconnects right after every close, with no delay or limit, and each attempt starts a
        // new thread.
        initClientCMDHelper();
    }
}
