package com.welverio.syakirdaulay;

import java.util.ArrayList;
import java.util.List;

/**
 * What a resolved track plays: the URLs of its playable entries, in order.
 */
final class PlaylistResult {
    final List<String> entries = new ArrayList<>();
}
