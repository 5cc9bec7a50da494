/*
 * Keeps an in-memory list of recently connected devices, shared through a lazily created
 * singleton, and mirrors it to VeEx_recent_ports.dat in a given directory. load replaces the list
 * with the file's contents, and add inserts a new entry while keeping the three most recent.
 * getEntries hands out an array copy, and save rewrites the file from the list.
 */
package com.RenneBex.vespec.v_igm.model;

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
 * 最近连接的IGM，本地文件缓存
 *
 */
public class RecentPortStore {

    private static RecentPortStore instance;

    /**
     * Created on the first call; every later call returns the same store, so all callers share one
     * list.
     */
    public static RecentPortStore getInstance(){
        if(instance == null){
            instance = new RecentPortStore();
        }
        return instance;
    }

    private List<RecentPort> entries = new ArrayList<RecentPort>();

    private RecentPortStore(){

    }

    /**
     * 添加IGM设备
     */
    public void add(RecentPort entry){
        // An entry equal to a stored one in all six fields is ignored and keeps its current
        // position.
        for(RecentPort e: entries){
            if(e.deviceType.equals(entry.deviceType) && e.port == entry.port &&
                    e.label.equals(entry.label) && e.channel == entry.channel &&
                    e.name.equals(entry.name) && e.host.equals(entry.host)){
                return;
            }
        }

        // Up to three entries are simply appended. After that the list shifts left, dropping the
        // oldest, and the new entry goes last. Example: [A, B, C] plus D gives [B, C, D].
        if(entries.size() < 3){
            entries.add(entry);
        }else{
            int size = entries.size();
            for(int i=0; i < size - 1; i++){
                entries.set(i, entries.get(i+1));
            }
            entries.set(size - 1, entry);
        }
    }

    /**
     * 读取记录
     *
     * @param dir	存储目录
     */
    public void load(String dir){
        // Clearing first means load replaces rather than merges; every line in the file is added,
        // without the three-entry limit that add keeps.
        entries.clear();
        File file = new File(dir, "VeEx_recent_ports.dat");
        if(file.exists()){
            try{
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String line = null;
                RecentPort entry = null;
                while((line = reader.readLine()) != null){
                    String host = null;
                    String name = null;
                    String type = null;
                    int port = 0;
                    String label = null;
                    int channel = 0;
                    // Columns are host, name, type, port, label and channel; missing columns leave
                    // null or 0. A non-numeric port or channel throws, which ends the load and
                    // keeps the lines read so far.
                    String[] line_arr = line.split("\t");
                    if(line_arr.length > 0){ host = line_arr[0]; }
                    if(line_arr.length > 1){ name = line_arr[1]; }
                    if(line_arr.length > 2){ type = line_arr[2]; }
                    if(line_arr.length > 3){ port = Integer.parseInt(line_arr[3]); }
                    if(line_arr.length > 4){ label = line_arr[4]; }
                    if(line_arr.length > 5){ channel = Integer.parseInt(line_arr[5]); }

                    entry = new RecentPort(host,name,type,port,label,channel);
                    entries.add(entry);
                }
                reader.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }else{
            try {
				// A missing file is created empty, so the list stays empty and later saves have a
				// file to write.
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }

    public RecentPort[] getEntries(){
        // Returns a fresh array, so callers can't change the store's list through it.
        RecentPort[] arr = new RecentPort[entries.size()];
        entries.toArray(arr);
        return arr;
    }

    /**
     * 保存记录
     *
     * @param dir 存储目录
     */
    public void save(String dir){
        if(entries == null){
            return;
        }
        File file = new File(dir, "VeEx_recent_ports.dat");
        try {
            PrintWriter writer =
                    new PrintWriter(new BufferedWriter(new FileWriter(file)));
            // The column order matches load; a null field is written as the text "null" by
            // StringBuilder.
            for(RecentPort server : entries){
                StringBuilder builder = new StringBuilder();
                builder.append(server.host);
                builder.append('\t');
                builder.append(server.name);
                builder.append('\t');
                builder.append(server.deviceType);
                builder.append('\t');
                builder.append(server.port);
                builder.append('\t');
                builder.append(server.label);
                builder.append('\t');
                builder.append(server.channel);
                writer.println(builder.toString());
            }
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
