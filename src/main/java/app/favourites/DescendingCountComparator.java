/*
 * Sorts TimeEstimate objects by their estimate field, smallest first; equal estimates compare as
 * 0. Elements of any other type throw ClassCastException.
 */
package app.favourites;

import java.util.Comparator;

import uk.co.teldera.isubway.model.UberManager;

public class DescendingCountComparator
  implements Comparator {
  
  public DescendingCountComparator(final UberManager uberManager) {
  }
  
  @Override
  public int compare(Object obj, Object obj1) {
    return ((UberManager.TimeEstimate) obj1).estimate > ((UberManager.TimeEstimate) obj).estimate
      ? -1 : ((UberManager.TimeEstimate) obj).estimate > ((UberManager.TimeEstimate) obj1).estimate
      ? 1 : 0;
  }
}
