/*
 * Keeps one shared in-memory list of recent ports, filled by load from a tab-separated file in a
 * given folder and read out by getPorts. getPorts returns nothing until load has run, and each
 * load call replaces the whole list.
 */
package com.RenneBex.vespec.RealWORX.storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecentPortStore {

    private static RecentPortStore _instance= null;
    public static RecentPortStore getInstance(){
        if(_instance == null) _instance = new RecentPortStore();
        return _instance;
    }

    private List<RecentPort> ports = new ArrayList<>();

    private RecentPortStore(){}

    public void load(String folder){
        ports.clear();

        File f = new File(folder, "VeEx_recent_ports.dat");
        if (f.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(f));
                String line = null;
                // Each line holds name, sn, host, an int, PC name and port position. Missing
                // trailing fields become null or 0, and a bad number stops reading but keeps the
                // lines already added.
                while ((line = br.readLine()) != null) {
                    String[] p = line.split("\t");
                    String name = (p.length > 0) ? p[0] : null;
                    String sn = (p.length > 1) ? p[1] : null;
                    String host = (p.length > 2) ? p[2] : null;
                    int mac = (p.length > 3) ? Integer.parseInt(p[3]) : 0;
                    String pc = (p.length > 4) ? p[4] : null;
                    int port = (p.length > 5) ? Integer.parseInt(p[5]) : 0;
                    RecentPort recentPort = new RecentPort(name, sn, host, mac, pc, port);
                    ports.add(recentPort);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try { if (br != null) br.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        } else {
            // A missing file is created empty, so the list stays empty.
            try { f.createNewFile(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    public RecentPort[] getPorts(){

        // A new array is built on each call.
        RecentPort[] portArrary = new RecentPort[ports.size()];
        ports.toArray(portArrary);

        return portArrary;
    }
}
