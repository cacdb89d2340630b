package cn.zenmerel.uartlib.chipImpl.type;

import android.content.Context;
import android.hardware.usb.UsbManager;

import cn.zenmerel.uartlib.standin.StandInChip;
import cn.zenmerel.uartlib.standin.StandInChip.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The chip-type probe and the VID/PID registry that comes before it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChipTypeDetectorTest {

    private static ChipType2 detect(StandInChip chip) {
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        return ChipTypeDetector.getCachedOrDetectChipType(usbManager.openDevice(chip.device), chip.device);
    }

    @Test
    public void probeAnswersResolveToTheirChips() {
        assertEquals(ChipType2.CHIP_CH341, detect(StandInChip.create(Model.CH340)));
        assertEquals(ChipType2.CHIP_CH342F, detect(StandInChip.create(Model.CH342F)));
        assertEquals(ChipType2.CHIP_CH344Q, detect(StandInChip.create(Model.CH344Q)));
        // sub-type 0x08 asks the second request
        assertEquals(ChipType2.CHIP_CH9102F, detect(StandInChip.create(Model.CH9102F)));
        // 1A86:55D6 is a CH9143 whatever the chip answers
        assertEquals(ChipType2.CHIP_CH9143, detect(StandInChip.create(Model.CH340, 0x1A86, 0x55D6)));
    }

    @Test
    public void unknownAnswersGiveNull() {
        assertNull(ChipTypeDetector.resolveChipType2FromByte(null, (byte) 0x77));
        // Only the third byte differs: 0x08 gives null, while 0x2A gives CHIP_CH343J.
        assertNull(ChipTypeDetector.resolveChipTypeFromBytes((byte) 0x40, (byte) 0x00, (byte) 0x08));
        assertEquals(ChipType2.CHIP_CH343J, ChipTypeDetector.resolveChipTypeFromBytes((byte) 0x40, (byte) 0x00, (byte) 0x2A));
    }

    @Test
    public void registeredTypeWinsOverTheProbe() {
        // The chip still answers the CH340 probe, so the expected CHIP_CH344L comes only from the
        // registration made before the first detect; getChipType must then agree.
        StandInChip chip = StandInChip.create(Model.CH340, 0x1234, 0x0003);
        ChipTypeRegistry.register(0x1234, 0x0003, ChipType2.CHIP_CH344L);
        assertEquals(ChipType2.CHIP_CH344L, detect(chip));
        assertEquals(ChipType2.CHIP_CH344L, ChipTypeDetector.getChipType(chip.device));
    }
}
