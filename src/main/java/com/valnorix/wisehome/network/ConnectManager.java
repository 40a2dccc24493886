/*
 * Declares the connection operations: connect, disconnect, send, delayed send, XML download and
 * UDP variants, each taking a Request that carries the callbacks.
 */
package com.valnorix.wisehome.network;

public interface ConnectManager {

    void ConnectServer(Request req);

    void DisconnectServer(Request req);

    void SendCommand(Request req);

    void SendCommandDelay(Request req, int delayTime);

    void DownloadXML(Request req);

    void UdpConnectServer(Request req);

    void UdpSendCommand(Request req);

    void UdpDisconnectServer();

}
