import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One bag cell: an item and how many are held (stacking types reach 999).
 */
final class Cell {
    Item item;
    int count;

    Cell(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /**
     * Same order as GameCanvas.loadGame reads a cell: item id and body, then the count.
     */
    void write(DataOutputStream out) throws IOException {
        item.write(out);
        out.writeInt(count);
    }
}
