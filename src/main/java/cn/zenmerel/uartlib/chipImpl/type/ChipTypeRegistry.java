/*
 * Maps VID/PID keys to ChipType2 for lookup. A later register for the same pair replaces the
 * earlier type, and registering here does not add the pair to VidPidRegistry.
 */
package cn.zenmerel.uartlib.chipImpl.type;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 调用者登记的 VID/PID 与芯片类型，初始为空
 */
public final class ChipTypeRegistry {

    private static final ConcurrentHashMap<Integer, ChipType2> types = new ConcurrentHashMap<>();

    private ChipTypeRegistry() {
    }

    public static void register(int vid, int pid, ChipType2 chipType) {
        types.put(VidPidRegistry.key(vid, pid), chipType);
    }

    /**
     * @return 登记的芯片类型，未登记返回 null
     */
    public static ChipType2 lookup(int vid, int pid) {
        return types.get(VidPidRegistry.key(vid, pid));
    }
}
