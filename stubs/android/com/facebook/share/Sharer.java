// Stand-in for the Facebook SDK's Sharer: its Result stands for a finished share.
package com.facebook.share;

public interface Sharer {

    final class Result {
    }
}
