/**
 * Holds fixed integer tables as interface constants, so any class that implements or names the
 * interface reads them directly. Each array is shared and its elements can be written, so a change
 * to one element is seen everywhere.
 */
interface GameTables {
   // Constant gameplay tables.
   int[] upgradeRequirements = new int[]{0, 750, 1500, 1600, 3500, 0, 0, 7, 7, 14};
   int[] startItemCounts = new int[]{5, 2, 5, 2, 0, 0, 0};
   int[] itemPrices = new int[]{130, 200, 130, 200, 500, 500, 350};
   int[] limits = new int[]{100, 150, 200, 280, 370, 500, 0, 120, 240, 340, 0};
   int[] itemAmounts = new int[]{240, 0, 160, 0, 70, 40};
   int[] zeros = new int[]{0, 0, 0, 0, 0};
   int[] floors = new int[]{-5120, -5120, -5120, -5120, -5120};
   int[] colors = new int[]{81, 91, 113, 102};
   int[] steps = new int[]{10, 4, 3, -1};
   int[] scales = new int[]{2560, 2560, 3840, 4608};
   int[][] matrix = new int[][]{{0, -256, 0, 0}, {0, -256, 0, 0}, {0, -1280, 0, 0}, {0, 0, 0, 0}};
}
