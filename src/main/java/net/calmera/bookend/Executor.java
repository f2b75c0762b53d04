/*
 * Holds two shared thread pools, one for content downloads and one for thumbnails, each backed by
 * an unbounded LinkedBlockingQueue.
 */
package net.calmera.bookend;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Executor {

    /**
     * With an unbounded queue, ThreadPoolExecutor never grows past its core size, so content
     * downloads run one at a time in submission order.
     */
    public static java.util.concurrent.Executor DOWNLOAD_CONTENT_EXECUTOR
            = new ThreadPoolExecutor(1, Integer.MAX_VALUE, Long.MAX_VALUE, TimeUnit.NANOSECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * Core size 5 lets at most five thumbnail downloads run at once.
     */
    public static java.util.concurrent.Executor DOWNLOAD_THUMBNAIL_EXECUTOR
            = new ThreadPoolExecutor(5, Integer.MAX_VALUE, Long.MAX_VALUE, TimeUnit.NANOSECONDS,
            new LinkedBlockingQueue<Runnable>());
}
