package executors;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.quavatro.ingkee.base.utils.concurrent.InkeThreadFactory;

public class ThreadPools2 {
    /**
     * Shared pool for background work such as service info, made on first use.
     */
    public static final Supplier<MonitoredThreadPoolExecutor> BACKGROUND = Suppliers.memoize(
            () -> ThreadPools.newDefaultPool(new InkeThreadFactory("InkeBackground-", Thread.NORM_PRIORITY, true)));
}
