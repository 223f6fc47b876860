package wt.ixndb.mould;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.junit.Test;

import com.wutka.dtd.DTDCardinal;

public class DTDMouldTest {

	@Test
	public void comparesDtdWhoseElementContainsItself() throws Exception {
		File dtd = File.createTempFile("nested", ".dtd");
		dtd.deleteOnExit();
		Files.write(dtd.toPath(), "<!ELEMENT folder (name, folder*)>\n<!ELEMENT name (#PCDATA)>\n".getBytes(StandardCharsets.US_ASCII));
		LinkedHashMap<String, LinkedHashMap<String, DTDCardinal>> map = CrossVersionDTDParser.parse(dtd.getPath());
		assertEquals(Arrays.asList("name", "folder"), Arrays.asList(map.get("folder").keySet().toArray()));
		assertEquals(0, DTDMould.compareObject("folder", map, map, "").size());
	}
}
