// Stand-in for the APK expansion downloader's client stub (Google's download servers cannot be
// reached here): the activity's connection to the download service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
