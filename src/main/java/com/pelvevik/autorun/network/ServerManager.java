/*
 * Fetches server lines from the API, pings every host at once and publishes a ranked result to the
 * shared ApiConfig.speedTestResult. fetchServersWithRetry posts a signed form and turns each JSON
 * array under data into a ServerGroup of ServerNodes. It starts one PingThread per node as the
 * node is created, then joins all threads. It sorts each group by loss rate and then average
 * latency, and only after that assigns the manager to the static field. pickServer and matchesMode
 * read that field, so they see null until a fetch has finished, and PingThreads write their
 * figures straight into the shared ServerNode objects.
 */
package com.pelvevik.autorun.network;

import android.support.annotation.NonNull;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务器线路管理器
 * 从服务端获取线路列表，逐个 ping 测试后按丢包率和延迟排序
 */
public class ServerManager {
    private static final String TAG = ServerManager.class.getSimpleName();

    /**
     * 1 when built on wifi, 2 otherwise; matchesMode compares these values to tell whether the
     * stored result was measured on the current network type.
     */
    private int mode;
    private HashMap<String, ServerGroup> servers = new HashMap<>();

    public ServerManager(boolean wifi) {
        this.mode = wifi ? 1 : 2;
    }

    /**
     * Looks up the device's group in the last published result. Returns null when there is no
     * device, no result, no such group or an empty group, and also when getBest returns null.
     */
    public static ServerNode pickServer(DeviceInfo device) {
        if (null != device && ApiConfig.speedTestResult != null) {
            String groupName = device.group;
            Logger.debug(TAG, "server key:" + groupName);
            ServerGroup group = ApiConfig.speedTestResult.getGroup(groupName);
            if (group != null && !group.isEmpty()) {
                return group.getBest();
            }
        }
        return null;
    }

    /**
     * Returns false while no result has been published, whatever the network type.
     */
    public static boolean matchesMode(boolean wifi) {
        if (null == ApiConfig.speedTestResult)
            return false;
        if (wifi)
            return 1 == ApiConfig.speedTestResult.mode;
        else
            return 2 == ApiConfig.speedTestResult.mode;
    }

    public static void fetchServers(Context context) {
        fetchServersWithRetry(context, 3);
    }

    private static void pingHost(String host) {
        try {
            // 构建Ping命令
            String[] command = {"ping", "-c", "5", "-i", "0.2", "-w", "4",  host}; // -c 参数指定发送包的数量

            ProcessBuilder processBuilder = new ProcessBuilder(command);
            Process process = processBuilder.start();

            // 读取Ping命令的输出
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
                if (line.contains("packet loss")) {
                    // For "5 packets transmitted, 4 received, 20% packet loss, time 801ms" the
                    // third comma piece is " 20% packet loss", which becomes 20.0 once the words
                    // and % are stripped.
                    String[] array = line.split(",");
                    String loss = array[2];
                    loss = loss.replaceAll("packet loss", "").trim();
                    Logger.debug(TAG, "packet loss=" + loss);
                    Logger.debug(TAG, "packet loss=" + Float.parseFloat(loss.replace("%", "")));
                } else if (line.contains("rtt min/avg/max")) {
                    // For "rtt min/avg/max/mdev = 1.1/2.2/3.3/0.4 ms" the text after = split on /
                    // gives 2.2 at index 1, the average.
                    String time = line.split("=")[1];
                    String[] array2 = time.split("/");
                    Logger.debug(TAG, "time=" + array2[1]);
                }
            }

            BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            while ((line = errorReader.readLine()) != null) {
                System.err.println(line);
            }

            // 等待Ping命令执行完毕
            int exitCode = process.waitFor();
            System.out.println("Ping 进程已结束，退出值: " + exitCode);

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void fetchServersWithRetry(Context context, int retry) {
        ServerManager serverManager = null;
        List<PingThread> threads = null;
        // retry-- > 0 runs the body exactly retry times: with 3 it runs for 3, 2 and 1. A null
        // body, a code other than 200 or an exception each use up one attempt.
        while (retry-- > 0) {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("token", ApiConfig.getCurrentTermToken());
                params.put("_ts", String.valueOf(System.currentTimeMillis()));
                params.put("spid", ApiConfig.getChannelId(context));
                params.put("ver", ApiConfig.APP_VERSION);
                // The signature covers token, _ts, spid and ver; _sign is added after signing, and
                // each attempt re-signs with a fresh _ts.
                String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
                params.put("_sign", sign);

                String url = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_SERVER_LINE);
                String data = ApiClient.postForm(url, params);
                Logger.debug(TAG, "get server line data=" + data);
                if (null == data)
                    continue;
                JSONObject json = new JSONObject(data);
                String code = JsonUtils.getString("code", json);
                if ("200".equals(code)) {
                    // A new thread list and manager are made only for a 200 response, and the
                    // break below ends the loop, so only one response is ever used.
                    threads = new ArrayList<>();
                    boolean wifi = NetUtil.isWifi(context);
                    serverManager = new ServerManager(wifi);
                    JSONObject serverJson = json.getJSONObject("data");
                    // Each key under data is a group name and its value an array of host strings.
                    // A key with a missing or empty array, or with only empty strings, adds no
                    // group.
                    Iterator it = serverJson.keys();
                    while (it.hasNext()) {
                        String name = (String) it.next();
                        Logger.debug(TAG, "name=" + name);
                        JSONArray hosts = serverJson.optJSONArray(name);
                        if (null == hosts || hosts.length() <= 0)
                            continue;
                        ServerGroup group = new ServerGroup(name);
                        for (int i = 0; i < hosts.length(); i++) {
                            String host = hosts.optString(i);
                            if (TextUtils.isEmpty(host))
                                continue;
                            ServerNode node = new ServerNode(hosts.optString(i));
                            // Testing starts as soon as the node exists, so pings of all hosts in
                            // all groups run together and this loop does not wait for them.
                            threads.add(node.startTest());
                            group.addNode(node);
                        }
                        if (!group.isEmpty())
                            serverManager.putGroup(name, group);
                    }
                    // The loop ends here even if no group was added, which publishes a manager
                    // with no groups and makes pickServer return null for every device.
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logException(TAG, e);
            }
        }
        // Reached whether or not any attempt succeeded. If all attempts failed, serverManager is
        // null and speedTestResult is set to null.
        try {
            if (serverManager != null) {
                Logger.debug(TAG, "wait thread");
                // Joining in list order waits for the slowest ping, and each ping process is
                // bounded by its -w deadline.
                for (Thread thread : threads) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // On interrupt the remaining ping processes are killed and speedTestResult
                        // keeps its previous value.
                        for (PingThread pingThread : threads) pingThread.cancel();
                        return;
                    }
                }
                Logger.debug(TAG, "wait sort");
                // Sorting must come after every join, because the comparator reads lossRate and
                // avgTime, which the ping threads write.
                for (Map.Entry<String, ServerGroup> entry : serverManager.servers.entrySet())
                    entry.getValue().sortNodes();
            }
            // Published only after every group is sorted, so readers of speedTestResult see ranked
            // nodes.
            ApiConfig.speedTestResult = serverManager;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void putGroup(String groupName, ServerGroup serverGroup) {
        servers.put(groupName, serverGroup);
    }

    public ServerGroup getGroup(String groupName) {
        return servers.get(groupName);
    }

    /**
     * A named list of nodes, best first after sortNodes, plus an optional preferred node that
     * overrides the ranking.
     */
    public static class ServerGroup implements Serializable {
        public String name;
        private ArrayList<ServerNode> nodes;
        private ServerNode preferred;

        public ServerGroup(String name) {
            this.name = name;
            nodes = new ArrayList<>();
            preferred = null;
        }

        public void addNode(ServerNode server) {
            // Null nodes are ignored, so the list holds only real nodes.
            if (null != server)
                nodes.add(server);
        }

        public List<ServerNode> getNodes() {
            return nodes;
        }

        /**
         * A preferred node wins. Otherwise the head of the list is returned only if its test
         * finished; a failed test resets finished, so a failed top node gives null.
         */
        public ServerNode getBest() {
            if (null != preferred)
                return preferred;
            ServerNode node = nodes.get(0);
            return node.finished ? node : null;
        }

        public ServerNode getPreferred() {
            return preferred;
        }

        public boolean isEmpty() {
            return null == nodes || nodes.size() <= 0;
        }

        public void setPreferred(ServerNode preferred) {
            this.preferred = preferred;
        }

        public void sortNodes() {
            Logger.debug(TAG, "will sort:" + name);
            Collections.sort(nodes, new ServerGroup.LatencyComparator());
            for (ServerNode node : nodes) Logger.debug(TAG, "after sort:" + name + "," + node.toString());
        }


        /**
         * With this ordering, 0% loss at 80 ms sorts before 20% loss at 10 ms, and two nodes with
         * equal loss are ordered by avgTime. Failed or untested nodes keep 100 and
         * Float.MAX_VALUE, so they sink to the end.
         */
        public class LatencyComparator implements Comparator<ServerNode> {
            // 丢包率低的在前，丢包率相同时延迟低的在前
            @Override
            public int compare(ServerNode node1, ServerNode node2) {
                if (node1.lossRate < node2.lossRate)
                    return -1;
                else if (node1.lossRate > node2.lossRate)
                    return 1;

                Logger.debug(TAG, "compare time");
                return Float.compare(node1.avgTime, node2.avgTime);
            }
        }
    }


    /**
     * A host with its measured loss rate in percent and its average round-trip time as printed by
     * ping. Its own PingThread writes these fields.
     */
    public static class ServerNode implements Serializable {
        public String host;
        public float lossRate;
        public float avgTime;
        private boolean finished;

        public ServerNode(String host) {
            this.host = host;
            reset(true);
        }

        /**
         * The defaults of 100% loss and Float.MAX_VALUE latency rank an untested or failed node
         * below any measured one. init only suppresses the failure log.
         */
        private void reset(boolean init) {
            if (!init) Logger.debug(TAG, "test Fail:" + host);
            avgTime = Float.MAX_VALUE;
            lossRate = 100;
            finished = false;
        }

        public boolean sameHost(ServerNode node) {
            // Returns false for null; otherwise it compares the host strings exactly.
            return null != node ? host.equals(node.host) : false;
        }

        public PingThread startTest() {
            PingThread thread = new PingThread(this);
            thread.start();
            return thread;
        }

        public void markFailed() {
            reset(false);
        }

        @NonNull
        @Override
        public String toString() {
            return host + ":" + lossRate + "," + avgTime;
        }
    }


    /**
     * Runs one ping process for one node. process and reader are fields so that cancel, called
     * from another thread, can kill the process.
     */
    static class PingThread extends Thread {
        private ServerNode server;
        private BufferedReader reader;
        private Process process;

        public PingThread(ServerNode server) {
            this.server = server;
        }

        private void pingServer(ServerNode server) {
            try {
                // 构建Ping命令
                String[] command = {"ping", "-c", "5", "-i", "0.2", "-w", "3", server.host}; // -c 参数指定发送包的数量

                Logger.debug(TAG, "will test:" + server.host);
                ProcessBuilder processBuilder = new ProcessBuilder(command);
                process = processBuilder.start();

                // 读取Ping命令的输出
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                    if (line.contains("packet loss")) {
                        try {
                            // For "5 packets transmitted, 0 received, +5 errors, 100% packet loss,
                            // time 4000ms" this cuts before the last "packet loss" and then after
                            // the last comma, leaving " 100% " and then 100. Working from the end
                            // keeps an extra errors field from shifting the result.
                            line = line.substring(0, line.lastIndexOf("packet loss"));
                            Logger.debug(TAG, "line=" + line);
                            line = line.substring(line.lastIndexOf(",") + 1);
                            Logger.debug(TAG, "line=" + line);
                            line = line.replaceAll("%", "").trim();
                            Logger.debug(TAG, server.host + ": packet loss=" + line);
                            // If parsing throws, lossRate keeps its default of 100.
                            server.lossRate = Float.parseFloat(line.replace("%", ""));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Logger.debug(TAG, server.host + ": after packet loss=" + server.lossRate);
                    } else if (line.contains("rtt min/avg/max")) {
                        try {
                            // For "rtt min/avg/max/mdev = 10.1/12.5/15.0/1.2 ms" this takes 12.5.
                            // On a parse error avgTime stays at Float.MAX_VALUE.
                            String time = line.split("=")[1].split("/")[1].trim();
                            Logger.debug(TAG, server.host + ": avg time=" + time);
                            server.avgTime = Float.parseFloat(time);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Logger.debug(TAG, server.host + ": after avg time=" + server.avgTime);
                    }
                }
                // finished is set once the output ends, before the exit code is known, so a
                // nonzero exit below clears it again through markFailed.
                server.finished = true;
                // 等待Ping命令执行完毕
                int exitCode = process.waitFor();
                System.out.println("Ping 进程已结束，退出值: " + exitCode);
                // Any nonzero exit resets already-parsed figures to the failure defaults.
                if (0 != exitCode) server.markFailed();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                server.markFailed();
            } catch (Exception e) {
                e.printStackTrace();
                server.markFailed();
            } finally {
                // The finally block closes the stream and destroys the process on every path,
                // including parse errors and exceptions.
                if (reader != null) {
                    try {
                        reader.close();
                        reader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (process != null) {
                    process.destroy();
                    process = null;
                }
            }
        }

        /**
         * Destroying the process unblocks the output read in pingServer. interrupt breaks out of
         * waitFor, whose InterruptedException marks the node failed.
         */
        public void cancel() {
            if (process != null) {
                process.destroy();
                process = null;
            }
            interrupt();
        }

        @Override
        public void run() {
            pingServer(server);
        }
    }
}
