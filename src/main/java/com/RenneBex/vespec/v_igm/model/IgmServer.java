/*
 * Holds one saved IGM connection (name, address, and an optional user name and password text) and
 * keeps a list of them in a tab-separated file, VeEx_IGMservers.dat, inside a given directory.
 * loadList reads the file into new objects, and writeList rewrites the whole file from a list.
 * upsert chains the two to add or update one entry. The third and fourth columns go through
 * TextCodec.encode on write and TextCodec.decode on read.
 */
package com.RenneBex.vespec.v_igm.model;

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

/**
 * IGM Connection History
 *
 */
public class IgmServer {

    //IGM的名字
    public String name = "";
    //IGM的地址
    public String address = "";
    public String userName = "";
    public String passwordText = "";

    public IgmServer() {
    }

    public IgmServer(String name, String address){
        this.name = name;
        this.address = address;
    }

    /**
     * 读取设备记录列表
     *
     * @param dir	存储目录
     * @return 设备列表
     */
    public static List<IgmServer> loadList(String dir) {
        List<IgmServer> servers = new ArrayList<IgmServer>();
        // A missing file is created empty, so the first call returns an empty list and leaves the
        // file in place for later writes.
        File file = new File(dir, "VeEx_IGMservers.dat");
        if(file.exists()){
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String line = null;
                while((line = reader.readLine()) != null) {
                    String[] arr = line.split("\t");
                    // Lines with fewer than two columns, or with an empty name or address, are
                    // skipped rather than failing the load.
                    if (arr.length > 1 && !TextUtils.isEmpty(arr[0]) && !TextUtils.isEmpty(arr[1])) {
                        IgmServer server = new IgmServer(arr[0], arr[1]);
                        if (arr.length > 2) server.userName = TextCodec.decode(arr[2]);
                        if (arr.length > 3) server.passwordText = TextCodec.decode(arr[3]);
                        servers.add(server);
                    }
                }
            } catch (Exception e) {
                // Any exception ends reading; the servers parsed before it are still returned, and
                // the finally block closes the reader.
                e.printStackTrace();
            } finally {
                try { if (reader != null) reader.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }else{
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return servers;
    }

    /**
     * Entries match only when both name and address are equal. A match takes the new user name and
     * password; otherwise the entry is appended. Either way the full list is written back to the
     * file.
     */
    public static void upsert(IgmServer entry, String dir){
        List<IgmServer> list = loadList(dir);
        boolean exists = false;
        for(IgmServer e : list){
            if(e.name.equals(entry.name) && e.address.equals(entry.address)){
                exists = true;
                e.userName = entry.userName;
                e.passwordText = entry.passwordText;
                break;
            }
        }
        if(!exists){
            list.add(entry);
        }
        writeList(list, dir);
    }

    /**
     * 写入历史记录
     *
     * @param servers	连接某一IGM设备的历史记录
     * @param dir		存储目录
     */
    public static void writeList(List<IgmServer> servers, String dir){
        // A null list leaves the file untouched; an empty list truncates it, because FileWriter
        // opens the file without append.
        if(servers == null){
            return;
        }
        File file = new File(dir, "VeEx_IGMservers.dat");
        try {
            PrintWriter writer =
                    new PrintWriter(new BufferedWriter(new FileWriter(file)));
            for(IgmServer server : servers){
                // The same rule as in loadList: an entry without a name or address is dropped from
                // the file.
                if (TextUtils.isEmpty(server.name) || TextUtils.isEmpty(server.address)) {
                    continue;
                }
                StringBuilder builder = new StringBuilder();
                builder.append(server.name);
                builder.append('\t');
                builder.append(server.address);
                // Empty credentials are left out, so a line may have two, three or four columns.
                if (!TextUtils.isEmpty(server.userName)) {
                    builder.append('\t');
                    builder.append(TextCodec.encode(server.userName));
                }
                if (!TextUtils.isEmpty(server.passwordText)) {
                    builder.append('\t');
                    builder.append(TextCodec.encode(server.passwordText));
                }
                writer.println(builder.toString());
            }
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
