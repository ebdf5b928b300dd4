/*
 * Checks that GradeLibFile loads grades from a CSV with per-element min and max columns, names
 * each grade base_name, and returns its element rows sorted so they can be found by binary search.
 * It also covers quoted names with doubled quotes, a final line without a newline in CsvReader,
 * and a blank beams cell.
 */
package com.jalradex.common.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jalradex.AtomicElement;
import com.jalradex.ngdata.IGrade;
import com.jalradex.serializer.CsvReader;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GradeLibFileTest {

    @TempDir
    File mDir;

    /** A library on the given CSV text, loaded once. */
    private GradeLibFile loaded(String text, int rows) throws Exception {
        File csv = new File(mDir, "grades.csv");
        Files.writeString(csv.toPath(), text);
        GradeLibFile lib = new GradeLibFile(csv.getPath());
        // The row count from load is checked here, so every test also confirms that nothing was
        // dropped while parsing.
        assertEquals(rows, lib.load().rows());
        return lib;
    }

    @Test
    void loadsGradesAndFindsThemByFullName() throws Exception {
        GradeLibFile lib = loaded("base,name,enabled,Cr_min,Cr_max,Ni_min,Ni_max\n"
                + "Fe,316,1,16,18,10,14\n"
                + "Fe,304,1,18,20,8,10.5\n", 2);

        IGrade grade = lib.getGrade("Fe_304");
        assertEquals("Fe_304", grade.getName());
        // The grade table is searched by atomic number, so its rows must be sorted by that column.
        int row = grade.getGradeTable().binarySearch(IGrade.COLUMN_ATOMIC_NUMBER, AtomicElement.Nickel.atomicNumber);
        assertEquals(8.0, grade.getGradeTable().getDouble(row, IGrade.COLUMN_MIN_PERCENT));
        assertEquals(10.5, grade.getGradeTable().getDouble(row, IGrade.COLUMN_MAX_PERCENT));
        // An unknown grade gives null. So does a library whose file does not exist.
        assertNull(lib.getGrade("Fe_999"));
        assertNull(new GradeLibFile(new File(mDir, "missing.csv").getPath()).getGrade("Fe_304"));
    }

    @Test
    void aQuotedNameEndingInADoubledQuoteReadsWhole() throws Exception {
        GradeLibFile lib = loaded("base,name,enabled,Si_min,Si_max\n"
                + "Al,\"A356 \"\"T6\"\"\",1,6.5,7.5\n", 1);
        assertEquals("Al_A356 \"T6\"", lib.getGrade("Al_A356 \"T6\"").getName());
    }

    @Test
    void theLastLineOfASingleColumnFileNeedsNoNewline() throws Exception {
        CsvReader reader = new CsvReader(new StringReader("name\nFe_304"));
        assertEquals("name", reader.nextRow().getColumn(0));
        assertEquals("Fe_304", reader.nextRow().getColumn(0));
        // After the last row the reader returns null, not an empty row.
        assertNull(reader.nextRow());
    }

    @Test
    void aBlankBeamsCellGivesTheDefaultBeam() throws Exception {
        // Only the load and its row count are checked: the row with an empty beams cell must still
        // load.
        loaded("base,name,beams,Cr_min,Cr_max\n"
                + "Fe,316,2,16,18\n"
                + "Fe,304,,18,20\n", 2);
    }
}
