// Stand-in for the Facebook SDK's ShareContent (the SDK cannot be reached here): base of the
// contents a ShareDialog can show.
package com.facebook.share.model;

public abstract class ShareContent {
}
