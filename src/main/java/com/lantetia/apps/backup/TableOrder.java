/*
 * Orders tables by their position in a name list read once from the classpath resource
 * table_names.txt. sortTables puts each known table at its index in that list, then appends
 * unknown tables after them and drops the empty slots. The loaded list is static and shared, and
 * getTableNames returns it directly.
 */
package com.lantetia.apps.backup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableOrder
{
    private static Logger logger = LoggerFactory.getLogger(TableOrder.class);

    private TableOrder()
    {

    }

    static final List<String> tables;

    static {
        tables = new ArrayList<String>();
        try (InputStream is = TableOrder.class.getResourceAsStream("/table_names.txt") ; ){
            try(BufferedReader br = new BufferedReader(new InputStreamReader(is))){
                for (String line; (line = br.readLine()) != null; ) {

                    // Lines are trimmed but not upper-cased, so the entries in the file must
                    // already be upper case to match the names sortTables looks up.
                    tables.add(line.trim());
                }

            } catch (IOException exo) {
                logger.error("IOException", exo);
            }
        } catch (IOException ex) {
            logger.error("IOException", ex);
        }
    }

    public static List<Table> sortTables(List<Table> tbls){
        // The array must hold every index in the name list and every input table.
        int maxSize = (tables.size() > tbls.size()) ? tables.size() : tbls.size();
        Table[] sorted = new Table[maxSize];
        List<Table> notFound = new ArrayList<>();
        for (Table t : tbls){
            String name = t.getName();
            String upName = name.toUpperCase();
            // A prefixed name is cut back to start at UP_; for example, AO_X_UP_USERS becomes
            // UP_USERS.
            if (upName.startsWith("AO_")) upName = upName.substring(upName.indexOf("UP_"));
            int i = tables.indexOf(upName);
            if (i == -1){
                logger.error("Table name not found in tables predefined in table_names.txt, export order may be wrong");
                notFound.add(t);
            } else {
                // Two tables that map to the same index overwrite each other, and the later one is
                // kept.
                sorted[i] = t;
            }
        }
        List<Table> sortedLst = new ArrayList<>(Arrays.asList(sorted));
        sortedLst.addAll(notFound);
        return sortedLst.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    public static List<String> getTableNames(){
        return tables;
    }
}
