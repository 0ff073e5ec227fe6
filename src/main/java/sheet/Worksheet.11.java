package sheet;

import app.binary.ChartData;
import app.binary.CopyInfo;
import app.binary.CopyStrategies;
import app.binary.CopySource;
import app.binary.CopyUtil;
import app.binary.CopyableContainer;
import app.binary.CopyableObject2;
import app.binary.ObjectArray;
import app.binary.SparseArray;

public class Worksheet extends CopyableObject2 implements Worksheet2, ObjectMarker { 
    
    public final Book m_book;
    
    StringTable colGroups = new StringTable();  
    int flags; 
    int capacity;     
    int sheetIndex; 
        
    int sheetIndex2;
    CellStyle[] formats;
    
    CellStyle[] cacheSourceFormats; 
    
    private CellRange2 scratchRange = new CellRange2(); 
          
    // Class objects cached after being resolved by name
    static Class sheetViewInfoClass;
    
    static Class sheetImplClass;
    
    public  static class Array extends SparseArray{  
        public static class CustomStrategy extends CopyStrategies.ArrayStrategy {        
            public void deepNewInstance(Object[] src, Object[] dst, int count, ObjectArray srcParent, int srcStart, CopyInfo info){                   
                Worksheet[] src2 = (Worksheet[])src;
                Worksheet[] dst2 = (Worksheet[])dst;   
                if (info != null && info.isUndo()){
                    for (int i = 0; i < count; i++)
                        dst[i] = CopyUtil.newInstance(src2[i], info);                    
                }else{
                    for (int i = 0; i < count; i++){ 
                        if (src2[i] == null)
                            dst2[i] = null;
                        else{
                            Worksheet srcki = src2[i];
                            Worksheet dsti = dst2[i];
                            // Skip slots whose destination is already this source's copy.
                            if (dsti != srcki.getDstCopy(info)){
                                // A missing destination or one of another class is replaced by a
                                // new instance. A matching one is reused by copying state in both
                                // directions.
                                if (dsti == null || dsti.getClass() != srcki.getClass()){
                                    dsti = dst2[i] = (Worksheet)srcki.newInstance(info);                        
                                }else{
                                    copyStateIn(srcki, dsti, info, false);                        
                                    copyStateOut(dsti, srcki, info);
                                }
                                // Only created or updated entries get their index reset to their
                                // slot position.
                                dsti.sheetIndex  = i;
                            }
                        }
                    }
                }
            }
        }     
        private Worksheet[] objects;
        public Array(){
            super((sheetImplClass != null ? sheetImplClass : 
                    (sheetImplClass = resolveClass("P.MH"))) != null ?        
                    (sheetImplClass != null ? sheetImplClass : 
                        (sheetImplClass = resolveClass("P.MH"))) :
                    resolveClass("P.MH"), new CustomStrategy());
        } 
        public Worksheet get(int i){ 
            return objects[i];
        }   
        protected void setObjects(Object[] objects){
            super.setObjects(objects);
            // The typed alias must be reassigned every time the backing array is replaced, or
            // get() would read a stale array.
            this.objects = (Worksheet[])objects;
        }  
        public CopyableContainer newInstance(CopyInfo info){ return new Array(); }
        
        // Moves each sheet to the position given for it; the high bit of a target index is ignored
        void remap(int[] proposed){
            // The check block must report true before anything moves; otherwise an AssertionError
            // is thrown and the array is left as it was.
            if (!new CopyInfo32(){ 
                protected void exec(){
                    for (int i = 0; i < objects.length; i++)
                        recordIsolated((Worksheet)objects[i]);
                    for (int i = 0; i < proposed.length; i++)
                        if (proposed[i] >= 0)
                            recordConflict((Worksheet)objects[i]);
                }
            }.result()){throw new AssertionError();}
            // Moves go into a scratch array and are copied back, so the array object passed to
            // setObjects stays the one in use. Slots that no entry targets end up null.
            Worksheet[] objects2 = new Worksheet[objects.length];
            for (int i = 0; i < proposed.length; i++){
                // The high bit is masked off so a flagged target still indexes the array, e.g.
                // 0x80000002 places the sheet in slot 2.
                objects2[proposed[i] & 0x7fffffff] = objects[i];
            }
            
            System.arraycopy(objects2, 0, objects, 0, objects.length);            
        }
    }  
     
    private final class SheetViewInfoCollection extends ChartData { 
        SheetViewInfo first(){
            return get2(0);
        }
        SheetViewInfo get2(int i){ 
            return (SheetViewInfo)items.getObject(i);
        }    
        private Worksheet getOwner(){
            return Worksheet.this;
        }
        public CopyableContainer newInstance(CopyInfo info){
            // The new collection is bound to the destination copy of the owning sheet, not to this
            // sheet.
            SheetViewInfoCollection tdst = ((Worksheet)Worksheet.this.getDstCopy(info)).new SheetViewInfoCollection();
            return tdst;
        } 
        /**
         * Each entry is stored at its book view's index, so slot i belongs to view i.
         */
        SheetViewInfo add2(SheetViewInfo sviz){
            int idx = sviz.getBookView().getIndex();
            items.growAndSetObject(idx, sviz);
            return sviz;
        }
        
        public void copy(CopySource src, CopyInfo info){                 
            SheetViewInfoCollection stvz = (SheetViewInfoCollection)src;
                if (info.isUndo()){
                    items.copy(stvz.items, info);
                }else{ 
                    // Slot 0 is updated in place instead of being replaced.
                    get2(0).copy(stvz.get2(0), info);
                    // Within the same book, view indexes match, so entries are cloned slot by
                    // slot.
                    if (stvz.getOwner().m_book == Worksheet.this.m_book){                                         
                        for (int i = 1; i < stvz.size(); i++){
                            SheetViewInfo sviz = stvz.get2(i); 
                            if (sviz != null)
                                sviz = sviz.clone(info);                    
                            items.growAndSetObject(i, sviz);
                        }
                        // Clear the slots beyond the source's size so no views are left over.
                        for (int i = stvz.size(); i < size(); i++){
                            items.setObject(i, null);                    
                        }
                    }else{
                        // Different book: rebuild one entry per view of this sheet's book
                        for (int i = 1; i < Worksheet.this.m_book.getViewCount(); i++){
                            BookView jz = Worksheet.this.m_book.getView(i);
                            if (jz == null)
                                items.growAndSetObject(i, null);
                            else
                                Worksheet.this.createViewInfo(jz);                     
                        }
                        
                    }
                }
        }
        void remove(SheetViewInfo sviz){
            items.setObject(sviz.getBookView().getIndex(), null);
        }
        int size(){
            return items.getSize();                    
        }
        private final SparseArray items;
        SheetViewInfoCollection(){
            super();
            items = new SparseArray(sheetViewInfoClass != null ? sheetViewInfoClass :
            (sheetViewInfoClass = resolveClass("P.QH")));            
            add2(new SheetViewInfo(Worksheet.this, m_book.defaultView));   
        }      
    } 
}
