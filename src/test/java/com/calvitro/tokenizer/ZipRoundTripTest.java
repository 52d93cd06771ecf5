package com.calvitro.tokenizer;

import static org.junit.Assert.assertArrayEquals;

import com.calvitro.archive.ZipExtractor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipRoundTripTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipsAFolderAndExtractsTheSameBytes() throws Exception {
        File src = tmp.newFolder("src");
        new File(src, "sub").mkdir();
        byte[] a = "report,1\n".getBytes("UTF-8");
        byte[] b = new byte[3000];
        for (int i = 0; i < b.length; i++) b[i] = (byte) i;
        Files.write(new File(src, "a.csv").toPath(), a);
        Files.write(new File(src, "sub/b.bin").toPath(), b);
        File zip = new File(tmp.getRoot(), "out.zip");
        File out = tmp.newFolder("out");

        ZipArchiver.main(new String[] {zip.getPath(), src.getPath()});
        ZipExtractor.main(new String[] {zip.getPath(), out.getPath()});

        assertArrayEquals(a, Files.readAllBytes(new File(out, "a.csv").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(out, "sub/b.bin").toPath()));
    }
}
