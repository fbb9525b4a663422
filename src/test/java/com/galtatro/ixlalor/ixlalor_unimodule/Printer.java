package com.galtatro.ixlalor.ixlalor_unimodule;

import android.app.Activity;
import android.util.Base64;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A printer on a local TCP port for the tests: it keeps every byte a module sends it.
 */
final class Printer implements AutoCloseable {
    final ServerSocket server;
    Socket peer;
    final ByteArrayOutputStream received = new ByteArrayOutputStream();

    Printer() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    /** A module as the host makes it: handed an activity. */
    static IxlaLorUniModule module() {
        IxlaLorUniModule module = new IxlaLorUniModule();
        module.mUniSDKInstance = new UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        return module;
    }

    /** Opens a TCP port of the module to this printer and accepts it. */
    long open(IxlaLorUniModule module) throws IOException {
        long handle = module.Port_OpenTcp("127.0.0.1", server.getLocalPort(), "", 0, 2000);
        peer = server.accept();
        peer.setSoTimeout(2000);
        return handle;
    }

    /** What the module reads back from the port within 3 s, decoded from its Base64. */
    static byte[] readBack(IxlaLorUniModule module, long handle) throws InterruptedException {
        String read = null;
        for (int i = 0; i < 300 && read == null; i++) {
            Thread.sleep(10);
            read = module.Port_ReadBytesToBase64String(handle, 64);
        }
        return Base64.decode(read, Base64.DEFAULT);
    }

    /** Waits for exactly count bytes more and returns everything received so far. */
    byte[] read(int count) throws IOException {
        InputStream in = peer.getInputStream();
        for (int i = 0; i < count; i++) {
            received.write(in.read());
        }
        return received.toByteArray();
    }

    @Override
    public void close() throws IOException {
        if (peer != null) peer.close();
        server.close();
    }
}
