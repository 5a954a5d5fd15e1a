package tv.velbedex.library.player.impl;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * The gateway's date parser, which the login's getters and the lists call from several threads at
 * once.
 */
public class ChannelUtilsTest {

    @Test
    public void winterAndSummerDatesAreReadAsPacificTimeOfThatDate() {
        // 10:00 Pacific is 18:00 UTC in January (PST) and 17:00 UTC in July (PDT).
        assertEquals(1767290400000L, ChannelUtils.rgwDateToLong("2026-01-01 10:00:00"));
        assertEquals(1782925200000L, ChannelUtils.rgwDateToLong("2026-07-01 10:00:00"));
    }

    @Test
    public void datesParsedOnSeveralThreadsAtOnceKeepTheirValues() throws Exception {
        final long first = ChannelUtils.rgwDateToLong("2026-01-01 10:00:00");
        ExecutorService threads = Executors.newFixedThreadPool(8);
        List<Future<?>> runs = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            runs.add(threads.submit(() -> {
                for (int day = 1; day <= 28; day++) {
                    for (int i = 0; i < 50; i++) {
                        assertEquals(first + (day - 1) * 86_400_000L,
                                ChannelUtils.rgwDateToLong(String.format("2026-01-%02d 10:00:00", day)));
                    }
                }
                return null;
            }));
        }
        for (Future<?> run : runs) {
            run.get();
        }
        threads.shutdown();
    }

    @Test
    public void listDatesAreReadAsPacificTimeOfTheirOwnDay() {
        // 10:00 Pacific is 18:00 UTC in winter and 17:00 UTC in summer.
        assertEquals(1768500000000L, tv.velbedex.channel.ChannelUtils.rgwDateToLong("2026-01-15 10:00:00"));
        assertEquals(1784134800000L, tv.velbedex.channel.ChannelUtils.rgwDateToLong("2026-07-15 10:00:00"));
    }
}
