/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.util.csv;

import java.io.IOException;
import java.io.Reader;

import au.com.bytecode.opencsv.CSVReader;

/** CSV reader; hands on to opencsv. */
public class CsvReader {

    private final CSVReader reader;

    public CsvReader(Reader reader, char separator) {
        this.reader = new CSVReader(reader, separator);
    }

    /** @return the next record, or null at the end */
    public String[] readNext() throws IOException {
        return reader.readNext();
    }

    public void close() throws IOException {
        reader.close();
    }
}
