package app.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SeqTest {

    @Test
    public void sequencesAreBuiltTransformedAndEnded() {
        // The pipeline: distinct gives 1..6, filter keeps 2, 4, 6, map gives 20, 40, 60, flatMap
        // gives 20, 21, 40, 41, 60, 61, skip drops 20, and limit stops after 21, 40, 41, 60.
        List<Integer> peeked = new ArrayList<>();
        List<Integer> out = FluentIterables.ofArray(1, 2, 2, 3, 4, 5, 6)
                .distinct()
                .filter(x -> x % 2 == 0)
                .map(x -> x * 10)
                .peek(peeked::add)
                .flatMap(x -> Arrays.asList(x, x + 1))
                .skip(1)
                .limit(4)
                .toList();
        assertEquals(Arrays.asList(21, 40, 41, 60), out);
        // peek sees every mapped value once, including 20, whose first flat value was skipped, and
        // 60, whose second was never taken.
        assertEquals(Arrays.asList(20, 40, 60), peeked);

        // range excludes its end, so range(1, 6) is 1..5, summing to 15.
        assertEquals(Integer.valueOf(15), FluentIterables.range(1, 6).reduce(0, Integer::sum));
        assertEquals("0123", FluentIterables.range(0, 4)
                .collect(StringBuilder::new, (sb, x) -> sb.append(x)).toString());
        assertEquals(10L, FluentIterables.range(0, 10).count());
        // iterate never ends on its own, so limit is what lets toList return.
        assertEquals(Arrays.asList(1, 2, 4, 8, 16), FluentIterables.iterate(1, x -> x * 2).limit(5).toList());
        AtomicInteger counter = new AtomicInteger();
        // The supplier is pulled lazily and in order: skip consumes 1 and 2, and limit takes 3, 4,
        // 5 and stops asking.
        assertEquals(Arrays.asList(3, 4, 5), FluentIterables.supplier(counter::incrementAndGet).skip(2).limit(3).toList());
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), FluentIterables.ofArray(1, 1, 2).toSet());
        assertTrue(FluentIterables.ofArray(1, 2).append(Arrays.asList(3)).anyMatch(x -> x == 3));
        // first is the first in order, not the smallest.
        assertEquals(Integer.valueOf(3), FluentIterables.ofArray(3, 1, 2).first().get());
    }

    @Test
    public void minAndMaxPickTheSmallestAndTheLargest() {
        Comparator<Integer> natural = Comparator.naturalOrder();
        assertEquals(Integer.valueOf(1), FluentIterables.ofArray(3, 1, 2).min(natural).get());
        assertEquals(Integer.valueOf(3), FluentIterables.ofArray(3, 1, 2).max(natural).get());
        // range-built seqs must answer min and max like array-built ones.
        assertEquals(Integer.valueOf(1), FluentIterables.range(1, 4).min(natural).get());
        assertEquals(Integer.valueOf(3), FluentIterables.range(1, 4).max(natural).get());
    }

    @Test
    public void allMatchAndNoneMatchAnswerTheirOwnQuestion() {
        assertTrue(FluentIterables.ofArray(3, 1, 2).allMatch(x -> x > 0));
        assertFalse(FluentIterables.ofArray(3, 1, 2).allMatch(x -> x > 1));
        assertTrue(FluentIterables.ofArray(3, 1, 2).noneMatch(x -> x > 5));
        assertFalse(FluentIterables.ofArray(3, 1, 2).noneMatch(x -> x > 2));
    }

    @Test
    public void limitKeepsAndSkipDropsTheFirstNInBothKindsOfSeq() {
        assertEquals(Arrays.asList(1, 2), FluentIterables.ofArray(1, 2, 3, 4).limit(2).toList());
        assertEquals(Arrays.asList(3, 4), FluentIterables.ofArray(1, 2, 3, 4).skip(2).toList());
        assertEquals(Arrays.asList(1, 2), FluentIterables.range(1, 5).limit(2).toList());
        assertEquals(Arrays.asList(3, 4), FluentIterables.range(1, 5).skip(2).toList());
    }

    @Test
    public void mappedPeekedAndDistinctSeqsAnswerEachEndOperationAsTheirOwn() {
        // kinds() is called again for each loop because each seq can be walked only once.
        for (Seq<Integer> seq : kinds()) {
            assertEquals(Integer.valueOf(1), seq.min(Comparator.naturalOrder()).get());
        }
        for (Seq<Integer> seq : kinds()) {
            List<Integer> peeked = new ArrayList<>();
            // Order is kept through map, peek and distinct, where the second 3 is dropped and the
            // first-seen order stays.
            assertEquals(Arrays.asList(3, 1, 2), seq.peek(peeked::add).toList());
            assertEquals(Arrays.asList(3, 1, 2), peeked);
        }
        for (Seq<Integer> seq : kinds()) {
            assertTrue(seq.noneMatch(x -> x > 5));
        }
        for (Seq<Integer> seq : kinds()) {
            assertTrue(seq.allMatch(x -> x > 0));
        }
        for (Seq<Integer> seq : kinds()) {
            assertEquals(Arrays.asList(3, 1), seq.limit(2).toList());
        }
        for (Seq<Integer> seq : kinds()) {
            assertEquals(Arrays.asList(1, 2), seq.skip(1).toList());
        }
        for (Seq<Integer> seq : kinds()) {
            assertEquals(new HashSet<>(Arrays.asList(1, 2, 3)), seq.toSet());
        }
    }

    /**
     * If noneMatch or allMatch walked the whole seq, this would never end; the timeout turns that
     * into a failure.
     */
    @Test(timeout = 10000)
    public void anEndlessSeqAnswersMatchesFromItsFirstElement() {
        // An endless run of 1s: both answers must come from the first element.
        assertFalse(FluentIterables.iterate(1, x -> x).noneMatch(x -> x == 1));
        assertFalse(FluentIterables.iterate(1, x -> x).allMatch(x -> x == 2));
    }

    /** One of each: MappedSeq, PeekSeq, SetBackedSeq, all giving 3, 1, 2. Each can be walked once. */
    private static List<Seq<Integer>> kinds() {
        return Arrays.asList(
                FluentIterables.ofArray(4, 2, 3).map(x -> x - 1),
                FluentIterables.ofArray(3, 1, 2).peek(x -> { }),
                FluentIterables.ofArray(3, 1, 3, 2).distinct());
    }

    @Test
    public void iteratorsAllowHasNextTwiceAndNextWithoutHasNext() {
        // hasNext called twice must not consume or skip an element.
        Iterator<Integer> filtered = FluentIterables.ofArray(1, 2, 3, 4).filter(x -> x % 2 == 0).iterator();
        assertTrue(filtered.hasNext());
        assertTrue(filtered.hasNext());
        assertEquals(Integer.valueOf(2), filtered.next());
        assertEquals(Integer.valueOf(4), filtered.next());
        // Once exhausted, next throws instead of returning null.
        assertThrows(NoSuchElementException.class, filtered::next);

        Iterator<Integer> flat = FluentIterables.ofArray(1, 2).flatMap(x -> Arrays.asList(x, x * 10)).iterator();
        assertTrue(flat.hasNext());
        assertTrue(flat.hasNext());
        // next is called four times with no hasNext between the calls.
        assertEquals(Arrays.asList(1, 10, 2, 20), Arrays.asList(flat.next(), flat.next(), flat.next(), flat.next()));

        Iterator<Integer> limited = FluentIterables.ofArray(1, 2, 3).limit(2).iterator();
        assertTrue(limited.hasNext());
        assertTrue(limited.hasNext());
        assertEquals(Integer.valueOf(1), limited.next());
        assertTrue(limited.hasNext());
        assertEquals(Integer.valueOf(2), limited.next());
        assertFalse(limited.hasNext());

        Iterator<Integer> distinct = FluentIterables.ofArray(1, 1, 2).distinct().iterator();
        assertTrue(distinct.hasNext());
        assertTrue(distinct.hasNext());
        assertEquals(Arrays.asList(1, 2), Arrays.asList(distinct.next(), distinct.next()));

        // next with no hasNext before it must still skip the first two.
        assertEquals(Integer.valueOf(3), FluentIterables.ofArray(1, 2, 3).skip(2).iterator().next());
        // The first part is empty, so next must move straight on to the appended list.
        Iterator<Integer> joined = FluentIterables.ofArray(new Integer[0]).append(Arrays.asList(5)).iterator();
        assertEquals(Integer.valueOf(5), joined.next());
    }

    @Test
    public void keyComparatorsOrderByTheExtractedKey() {
        List<String> words = new ArrayList<>(Arrays.asList("ccc", "a", "BB"));
        words.sort(Comparators.comparingInt(String::length));
        assertEquals(Arrays.asList("a", "BB", "ccc"), words);
        words = new ArrayList<>(Arrays.asList("ccc", "a", "BB"));
        // Ignoring case, "BB" sorts between "a" and "ccc"; plain String order would put the
        // uppercase "BB" first.
        words.sort(Comparators.comparingStringIgnoreCase(s -> s));
        assertEquals(Arrays.asList("a", "BB", "ccc"), words);
    }

    @Test
    public void numberPredicatesCompareAsDoubles() {
        // 2.5 < 3 holds only if the value is not truncated to an int before comparing.
        assertTrue(NumberOps.lessThanPredicate(3).test(2.5));
        // A Long bound against an Integer value: 3 > 3 is false.
        assertFalse(NumberOps.greaterThanPredicate(3L).test(3));
        // A float 3.0 counts as equal to the int bound 3.
        assertTrue(NumberOps.greaterOrEqualPredicate(3).test(3.0f));
        assertTrue(NumberOps.lessOrEqualPredicate(3).test(3));
        assertTrue(NumberOps.lessOrEqualPredicate(3).negate().test(4));
        assertTrue(NumberOps.lessThanPredicate(3).and(NumberOps.greaterThanPredicate(1)).test(2));
    }
}
