/*
 * Describes a server with name, address, login and password, and keeps the list in one file under
 * a given folder. loadServers reads and decodes the file, saveServer merges one server into that
 * list, and writeServers rewrites the whole file from a list, so each save reads the full file
 * first.
 */
package com.RenneBex.vespec.RealWORX.storage;

import android.text.TextUtils;

import app.common.data.util.TextCodec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class Server {
    public String name = "";
    public String address = "";
    public String login = "";
    public String password = "";

    public Server() { }

    public Server(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public static List<Server> loadServers(String dir) {
        List<Server> servers = new ArrayList<Server>();

        File f = new File(dir, "VeEx_WORXservers.dat");
        if (f.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(f));
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = br.readLine()) != null)
                    sb.append(line + "\n");

                // The whole text is decoded through TextCodec as one block; when that returns
                // null, the raw text is used instead.
                String dec = TextCodec.decode(sb.toString());
                if (dec == null)
                    dec = sb.toString();

                String[] ent = dec.split("\n");
                for (String e : ent) {
                    String[] a = e.split("\t");
                    // Lines with fewer than two fields or an empty name or address are skipped;
                    // the optional third and fourth fields are decoded separately as login and
                    // password.
                    if (a.length > 1 && !TextUtils.isEmpty(a[0]) && !TextUtils.isEmpty(a[1])) {
                        Server s = new Server(a[0], a[1]);
                        if (a.length > 2)
                            s.login = TextCodec.decode(a[2]);
                        if (a.length > 3)
                            s.password = TextCodec.decode(a[3]);
                        servers.add(s);
                    }
                }

                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A missing file is created empty and an empty list is returned.
            try { f.createNewFile(); } catch (IOException e) { e.printStackTrace(); }
        }

        return servers;
    }

    public static void saveServer(Server s, String dir) {
        List<Server> servers = loadServers(dir);
        boolean update = false;
        for (Server serv : servers) {
            // A match needs both name and address to be equal; only the first match changes, and
            // only its login and password.
            if (serv.name.equals(s.name) && serv.address.equals(s.address)) {
                update = true;
                serv.login = s.login;
                serv.password = s.password;
                break;
            }
        }
        if (!update)
            servers.add(s);
        writeServers(servers, dir);
    }

    public static void writeServers(List<Server> servers, String dir) {
        if (servers != null) {
            File f = new File(dir, "VeEx_WORXservers.dat");

            try {
                PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(f)));
                StringBuilder sb = new StringBuilder();

                for (Server s : servers) {
                    // Entries with an empty name or address are left out, as loadServers also
                    // skips them. For example, name "Lab", address "host1" and login "u" give Lab,
                    // tab, host1, tab, the encoded "u", with no password field.
                    if (!TextUtils.isEmpty(s.name) && !TextUtils.isEmpty(s.address)) {
                        StringBuilder b = new StringBuilder();
                        b.append(s.name).append('\t');
                        b.append(s.address);
                        if (!TextUtils.isEmpty(s.login))
                            b.append('\t').append(TextCodec.encode(s.login));
                        if (!TextUtils.isEmpty(s.password))
                            b.append('\t').append(TextCodec.encode(s.password));

                        sb.append(b + "\n");
                    }
                }

                // Each login and password is encoded on its own and the whole text once more,
                // matching the two decoding steps in loadServers.
                pw.print(TextCodec.encode(sb.toString()));
                pw.flush();
                pw.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
