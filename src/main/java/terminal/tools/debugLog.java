/*
 * Writes timestamped debug entries to a new file per start and can dump the JVM's whole
 * thread-group tree into it. start must return true before log is called, because log writes to
 * the static stream that only start assigns. listThreads climbs to the root group and _getThreads
 * recurses down through subgroups.
 */
package terminal.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

public class debugLog {
    private static PrintStream debugStream;

    public static boolean start(){
        try {
            File debugDir = new File("/terminal/logs/debug");
            // mkdir creates only the last directory, so if /terminal/logs is absent createNewFile
            // throws and start returns false.
            if (!debugDir.exists()) debugDir.mkdir();

            Date d = new Date();
            File debugFile = new File("/terminal/logs/debug/"+d.getTime()+".log");
            debugFile.createNewFile();

            debugStream = new PrintStream(new FileOutputStream(debugFile));

            log("------------- start ------------");

            return true;
        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public static void log(String message){
        Date d = new Date();
        debugStream.append(d.toString()+ "\r\n");
        debugStream.append( "> "+message + "\r\n");
    }

    public static void listThreads() {

        ThreadGroup group = Thread.currentThread().getThreadGroup();
        ThreadGroup topGroup = group;

        /* traverse the ThreadGroup tree to the top */

        while( group != null ) {
            topGroup = group;
            group = group.getParent();
        }

        log(_getThreads(topGroup, ""));
    }

    public static String _getThreads(ThreadGroup group, String indent) {

        String out = "";

        // print group name
        out += indent + "Group["+
                group.getName()+
                ":"+
                group.getClass()+
                "]";

        int nt = group.activeCount();
        // activeCount is only an estimate, so the array gets headroom; with 3 threads it holds 16,
        // and enumerate's return value bounds the loop.
        Thread threads[] = new Thread[nt*2 + 10]; // *2 + 10 in case nt is inexact

        nt = group.enumerate(threads, false);

        // list every thread in the group
        for (int i=0; i<nt; i++) {
            Thread t = threads[i];

            out += indent + "  Thread["+
                    t.getName()+
                    ":"+
                    t.getClass()+
                    "]";
        }

        int ng = group.activeGroupCount();
        ThreadGroup groups[] = new ThreadGroup[ng*2 + 10];

        // false limits this to direct subgroups; deeper levels come from the recursive call with a
        // two-space longer indent.
        ng = group.enumerate(groups, false);

        // recursively list each subgroup
        for (int i=0; i<ng; i++) {
            out += _getThreads(groups[i], indent+"  ");
        }

        return out;
    }
}
