/*
 * Keeps a thread-safe set of packed VID/PID keys. The static block adds the built-in pairs and
 * register adds more; duplicates are ignored and nothing is removed.
 */
package cn.zenmerel.uartlib.chipImpl.type;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 枚举时识别的 VID/PID，含公开的 VID/PID 及调用者添加的
 */
public final class VidPidRegistry {

    private static final Set<Integer> ids = ConcurrentHashMap.newKeySet();

    static {
        for (int pid : new int[]{0x7523, 0x7522, 0x5523, 0x55D2, 0x55D3, 0x55D4, 0x55D5, 0x55D6, 0x55D8}) {
            register(0x1A86, pid);
        }
    }

    private VidPidRegistry() {
    }

    static int key(int vid, int pid) {
        // VID goes in the high 16 bits and PID in the low; 0x1A86 with 0x7523 gives 0x1A867523.
        return (vid & 0xFFFF) << 16 | (pid & 0xFFFF);
    }

    public static void register(int vid, int pid) {
        ids.add(key(vid, pid));
    }

    public static boolean contains(int vid, int pid) {
        return ids.contains(key(vid, pid));
    }
}
