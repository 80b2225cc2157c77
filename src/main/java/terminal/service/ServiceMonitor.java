/*
 * Keeps one service instance alive and shuts it down using temp/socket.pid. The constructor
 * creates that file, or ends the JVM if it already exists. The thread checks twice a second and,
 * once the file is gone or the socket server's flag_stop is set, deletes the file, closes device
 * ports and exits.
 */
package terminal.service;

import java.io.File;
import java.io.IOException;

import terminal.devices.Device;

public class ServiceMonitor extends Thread {

    private File socketPID;

    public ServiceMonitor(){
        // Built from Service.terminalDir, so it must be constructed after the Service constructor
        // has read the properties.
        this.socketPID  = new File (Service.terminalDir+"/temp/socket.pid");
        if(! this.socketPID.exists()){
            try {
                this.socketPID.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
          Service.logStream.println("Сервис уже запущен");
          System.exit(0);
        }
    };

    @Override
    protected void finalize(){
        if(this.socketPID.exists()){
            this.socketPID.delete();
        }
        this.closeDevices();
    }

    @Override
    public void run(){
        for(;;){
            try {
                // Polls at 500 ms intervals. An interrupt only prints a trace, and the loop
                // continues.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Deleting socket.pid from outside stops the service, just as Command.exit does.
            if(!this.socketPID.exists() || (Service.ss != null && Service.ss.flag_stop)){
                this.socketPID.delete();
                this.closeDevices();
                System.exit(0);
            }
        }
    };

    private void closeDevices(){
        // A port is closed only when the reference exists and its status is above DEVICE_NOT_INIT.
        // The keyboard, cash machine, card reader and dispenser are checked.
        if(Service.keyboard != null && Service.keyboard.status > Device.DEVICE_NOT_INIT){
            Service.keyboard.closePort();
        }
        if(Service.cashMachine != null && Service.cashMachine.status > Device.DEVICE_NOT_INIT){
            Service.cashMachine.closePort();
        }
        if(Service.cardReader != null && Service.cardReader.status > Device.DEVICE_NOT_INIT){
            Service.cardReader.closePort();
        }
        if(Service.dispenser != null && Service.dispenser.status > Device.DEVICE_NOT_INIT){
            Service.dispenser.closePort();
        }
    };

}
