/*
 * Shared static helpers and state for the game: a text table read by index, index groups resolved
 * into string arrays, a non-negative random source, and single-record persistence in a record
 * store. It also holds the unit type codes that the Ship and SmallShip constructors switch on. It
 * holds the Graphics context that their hit methods draw through. The text table is filled in the
 * static initializer, so lookups work as soon as the class is loaded.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtil {
    
    
    /**
     * Must be set before any unit sinks, because Ship.hit and SmallShip.hit paint through it.
     */
    public static Graphics graphics;
    public static Image backgroundImage;
    
    public static boolean soundEnabled;
    public static byte frame;
    public static int score;
    
    private static String[] gameTexts;
    
    /**
     * Index arrays into the text table. getTextGroup turns each array into the matching strings;
     * this first array, for example, yields entries 0, 1, 4, 5 and 7.
     */
    public static final short[] menuTextIndexes = new short[] { 0, 1, 4, 5, 7 };
    public static final short[] menuGroup0 = new short[] { 9, 10, 11, 12 }, menuGroup1 = new short[] { 13, 14, 15, 16 };
    
    private static Random random = new Random();
    
    
    
    public static final String getText(int index)
    {
        // There is no range check, so an index outside the table throws
        // ArrayIndexOutOfBoundsException.
        return gameTexts[index];
    }
    
    
    
    public static final String[] getTextGroup(short[] groupIndex)
    {
        
        // A null group gives null back rather than an empty array.
        if ( groupIndex == null )
            return null;
        
        // The result has one string per index, in the same order, so a repeated index repeats its
        // string.
        String[] strings = new String[groupIndex.length];
        for ( int i = 0 ; i < groupIndex.length ; i++ )
        {
            strings[i] = gameTexts[groupIndex[i]];
        }
        
        return strings;
        
    }
    
    
    
    // non-negative random integer
    public static int nextRandom()
    {
        // Shifting left and then unsigned right clears the sign bit, the same as masking with
        // 0x7FFFFFFF. For example, -5 becomes 2147483643 and 7 stays 7. The result lies in 0 to
        // 2147483647, so a % n on it is never negative.
        return random.nextInt() << 1 >>> 1;
    }
    
    
    
    // reads (read == true) or replaces the first record of the given store
    public static final byte[] accessRecord(boolean read, byte[] data, String recordName)
    {
        
        byte[] newRecord = null;
        RecordStore rs = null;
        
        // A write with no data touches no store and returns null.
        if ( ( data == null ) && !read )
            return null;
        
        // Deleting first leaves the reopened store normally empty, so a write usually takes the
        // addRecord path and becomes record 1. setRecord is reached only when the delete failed
        // and a record remains.
        if ( !read )
            try { RecordStore.deleteRecordStore(recordName); }
            catch (Exception ex) {}
        
        try
        {
            // Opening with create set to true turns a missing store into an empty one, so a read
            // of a store never written returns null.
            if ( ( rs = RecordStore.openRecordStore(recordName, true) ).getNumRecords() == 0 )
            {
                if ( !read )
                    rs.addRecord(data, 0, data.length);
            }
            else
            {
                if ( read )
                    newRecord = rs.getRecord(1);
                else
                    rs.setRecord(1, data, 0, data.length);
            }
        }
        // Any exception leaves newRecord null; for a write that is the only result either way.
        catch (Exception ex) {}
        finally
        {
            // The store is closed whether or not the access succeeded (rs is null if opening
            // failed, and that close simply throws).
            try { rs.closeRecordStore(); }
            catch (Exception ex) {}
        }
        
        // A read returns the stored bytes or null; a write returns null in every case.
        return newRecord;
        
    }
    
    
    
    /**
     * Codes 1 to 6 select the footprint and images in the Ship and SmallShip constructors. Each
     * horizontal and vertical pair is the same unit turned. Any other value matches no case there.
     */
    public static final short TYPE_SUPER_HEAVY_TANK         = 6;
    public static final short TYPE_BATTLESHIP_VERTICAL      = 5;
    public static final short TYPE_BATTLESHIP_HORIZONTAL    = 4;
    public static final short TYPE_HEAVY_TANK_VERTICAL      = 3;
    public static final short TYPE_HEAVY_TANK_HORIZONTAL    = 2;
    public static final short TYPE_MEDIUM_TANK              = 1;
    
    
    
    static
    {
        short[] menuGroup2 = new short[] { 17, 28 };
        short[] menuGroup3 = new short[] { 31, 32, 33, 34 };
        // Array positions are the indexes used everywhere, including the menu groups above.
        // Inserting or removing an entry shifts every later index.
        gameTexts = new String[] {
            "\u5f00\u59cb\u6e38\u620f",
            "\u7ee7\u7eed\u6e38\u620f",
            "\u8c03\u51fa\u8bb0\u5f55",
            "\u6e38\u620f\u6392\u884c",
            "\u6e38\u620f\u8bbe\u7f6e",
            "\u5e2e\u52a9\u8bf4\u660e",
            "\u5e2e\u52a9\u8bf4\u660e",
            "\u9000\u51fa",
            "\u6e38\u620f\u7b80\u4ecb\n\u8fd9\u662f\u4e00\u573a\u9690\u79d8\u6218\u5f79\uff0c\u6211\u519b\u4e00\u4e2a\u88c5\u7532\u56e2\u6b63\u5728\u884c\u519b\u4e2d\uff0c\u7a81\u7136\u901a\u8fc7\u96f7\u8fbe\u53d1\u73b0\u4e86\u5c11\u91cf\u7684\u654c\u519b\u90e8\u961f\uff0c\u654c\u519b\u5229\u7528\u7535\u78c1\u5e72\u6270\u6253\u4e71\u6211\u519b\u7684\u8fdb\u653b\u90e8\u7f72\uff0c\u867d\u7136\u6211\u4eec\u770b\u4e0d\u5230\u654c\u4eba\u7684\u4f4d\u7f6e\uff0c\u4f46\u51ed\u501f\u6211\u519b\u4e30\u5bcc\u7684\u4f5c\u6218\u7ecf\u9a8c\uff0c\u4ecd\u65e7\u628a\u654c\u4eba\u7684\u4f4d\u7f6e\u9501\u5b9a\u5728\u4e86\u4e00\u4e2a\u5f88\u5c0f\u7684\u8303\u56f4\u5185\uff0c\u5269\u4e0b\u5c31\u662f\u5f7b\u5e95\u6467\u6bc1\u4ed6\u4eec\u3002\n\n\u4f7f\u7528\u89c4\u5219\n\u6218\u6597\u524d\uff0c\u73a9\u5bb6\u5728\u81ea\u5df1\u7684\u9635\u5730\u4e0a\u6392\u597d\u9635\u578b\u3002\u6218\u6597\u65f6\u73a9\u5bb6\u548c\u7535\u8111\u4f9d\u6b21\u5411\u5bf9\u65b9\u9635\u5730\u5f00\u706b\u3002\u8fdb\u653b\u65b9\u5982\u679c\u6ca1\u6709\u51fb\u4e2d\u76ee\u6807\uff0c\u5219\u6362\u7531\u5bf9\u65b9\u653b\u51fb\uff0c\u5982\u679c\u51fb\u4e2d\u76ee\u6807\u7684\u8bdd\uff0c\u5219\u53ef\u4ee5\u7ee7\u7eed\u8fdb\u653b\u5bf9\u65b9\uff0c\u5f53\u67d0\u4e00\u65b9\u5c06\u654c\u65b9\u7684\u6709\u751f\u529b\u91cf\u5168\u90e8\u51fb\u4e2d\u540e\uff0c\u5ba3\u544a\u80dc\u5229\u3002\n\n\u64cd\u4f5c\u65b9\u6cd5\n\u624b\u673a\u952e\n2\u4e0a8\u4e0b\n4\u5de66\u53f3\n5 \u786e\u5b9a/\u5f00\u706b\n7 \u5e03\u5175\u65f6\u65cb\u8f6c\u6218\u8f66\u89d2\u5ea6/\u6218\u6597\u65f6\u6218\u5730\u7f51\u683c\u7ebf\u5f00\u5173\n\u5de6\u8f6f\u952e \u6682\u505c/\u7ee7\u7eed\n\u53f3\u8f6f\u952e \u8fd4\u56de\u4e3b\u83dc\u5355\n\n\u53d1\u884c\u5546\uff1a\u793a\u4f8b\u53d1\u884c\u516c\u53f8\n\u7535\u8bdd\uff1a000-00000000\n\u624b\u673a\uff1a00000000000\n\u90ae\u7bb1\uff1asupport@publisher.example\n\u7f51\u5740\uff1awww.publisher.example",
            "\u6e38\u620f\u7b80\u4ecb",
            "\u4f7f\u7528\u89c4\u5219",
            "\u64cd\u4f5c\u65b9\u6cd5",
            "\u5ba2\u670d\u4fe1\u606f",
            "",
            "",
            "",
            "",
            "\u58f0\u97f3",
            "\u8bf7\u7a0d\u5019...",
            "\u786e\u5b9a",
            "\u8fd4\u56de",
            "\u8bf7\u8f93\u5165\u59d3\u540d\uff1a",
            "\u9009\u62e9",
            "\u540e\u9000",
            "",
            "\u5f00",
            "\u5173",
            "",
            "",
            "",
            "",
            "\u91cd\u578b\u5766\u514b",
            "\u706b\u7bad\u8f66",
            "\u81ea\u884c\u69b4\u5f39\u70ae",
            "\u4e3b\u6218\u5766\u514b",
            "",
        };
    }
    
    
    
}
