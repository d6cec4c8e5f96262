/*
 * Shows the album page with made-up albums under three ad set-ups and counts the ad rows in the
 * list's adapter by view type. Ads depend on AdManager's singleton state, which each test sets
 * through StoreManager's channel, setFree, setPlatform and init with a LinkedNetwork. The test
 * application clears those singletons, so every test starts with ads off. The free case also
 * checks, through the banners LinkedNetwork hands out, that the list rendered into its first ad
 * row.
 */
package com.lordavia.gifmaker.component.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.provider.AdProvider;
import com.lordavia.ad.provider.BannerAd;
import com.lordavia.ad.provider.InterstitialAd;
import com.lordavia.ad.provider.NativeAd;
import com.lordavia.ad.provider.SplashAd;
import com.lordavia.core.channel.StoreManager;
import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.component.MainActivity;
import com.lordavia.gifmaker.provider.VideoSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The album list's ad rows: none while AdManager says ads are off, and one before each interval of
 * albums when a free build's platform has a network.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumAdsTest {
    /** The application as it would be with a network linked: its banners record what they render. */
    static class LinkedNetwork extends ContextWrapper implements AdManager.Listener {
        /**
         * Positions passed to renderAd by every banner this network created, in call order.
         */
        final List<Integer> rendered = new ArrayList<>();

        LinkedNetwork() {
            // Wraps the test application, so AdManager.init gets a working context while the
            // listener method below is the test's own.
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public AdProvider getAdProvider(String platform) {
            // Answers for any platform name. Only banners exist; the other ad kinds load as null.
            return new AdProvider() {
                public void init(Context context, String producerId) {
                }

                public BannerAd loadBannerAd(Activity context, String adId) {
                    return new BannerAd(context, adId) {
                        public void renderAd(ViewGroup container, int position) {
                            rendered.add(position);
                        }
                    };
                }

                public InterstitialAd loadInterstitialAd(Activity context, String adId) {
                    return null;
                }

                public SplashAd loadSplashAd(Context context) {
                    return null;
                }

                public NativeAd loadNativeAd(Activity context, String adId) {
                    return null;
                }
            };
        }
    }

    private RecyclerView showAlbums(int count) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openAlbums(12);
        shadowOf(Looper.getMainLooper()).idle();
        // The page is found by its tag once the looper has run the transaction.
        AlbumFragment page = (AlbumFragment) activity.getSupportFragmentManager().findFragmentByTag("AlbumFragment");
        List<VideoSource> albums = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            VideoSource album = new VideoSource();
            album.setName("album" + i);
            album.setPhotoCount(1);
            albums.add(album);
        }
        // Hands the albums straight to the page, so the count is exact and needs no media rows.
        page.showAlbums(albums);
        shadowOf(Looper.getMainLooper()).idle();
        return page.getView().findViewById(R.id.list);
    }

    /** Positions of the ad rows (the adapter's kind 1). */
    private static List<Integer> adRows(RecyclerView list) {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 1) {
                rows.add(i);
            }
        }
        return rows;
    }

    @Test
    public void appConfigurationListsAlbumsWithoutAdRows() {
        assertFalse(AdManager.getInstance().isAdEnabled());
        RecyclerView list = showAlbums(6);
        assertTrue(adRows(list).isEmpty());
        // Six albums plus the list's one extra row, which the free test calls the footer.
        assertEquals(6 + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void paidBuildShowsNoAdEvenWithANetworkLinked() {
        // A paid channel, set up like the free test except that setFree(true) is never called.
        StoreManager.initWithChannel("qq_pro", "gdt");
        LinkedNetwork network = new LinkedNetwork();
        AdManager.getInstance().setPlatform("qq");
        AdManager.getInstance().init(network, "");
        assertFalse(AdManager.getInstance().isAdEnabled());
        RecyclerView list = showAlbums(6);
        assertTrue(adRows(list).isEmpty());
        assertTrue(network.rendered.isEmpty());
    }

    @Test
    public void freeBuildPutsAnAdRowBeforeEachIntervalOfAlbums() {
        StoreManager.initWithChannel("qq_free", "gdt");
        LinkedNetwork network = new LinkedNetwork();
        AdManager ads = AdManager.getInstance();
        ads.setFree(true);
        ads.setPlatform("qq");
        ads.init(network, "");
        assertTrue(ads.isAdEnabled());
        // Whatever the interval, 2 * interval + 1 albums start three intervals: two full ones and
        // one holding a single album.
        int interval = ads.getAdInterval();
        int albums = 2 * interval + 1;
        RecyclerView list = showAlbums(albums);
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each ad row is followed by interval albums, so the ad rows sit interval + 1 apart.
            // With an interval of 5, eleven albums put ad rows at 0, 6 and 12, and the adapter
            // holds 11 + 3 + 1 = 15 items.
            slots.add(i * (interval + 1));
        }
        assertEquals(slots, adRows(list));
        // Albums, one ad row per started interval, and the footer.
        assertEquals(albums + 3 + 1, list.getAdapter().getItemCount());
        // The network's banner renders into the ad rows the list shows.
        assertTrue(network.rendered.contains(0));
    }
}
