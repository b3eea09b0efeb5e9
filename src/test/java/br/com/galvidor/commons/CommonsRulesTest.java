package br.com.galvidor.commons;

import static org.junit.Assert.assertEquals;

import br.com.galvidor.commons.security.MD5;
import br.com.galvidor.commons.sql.WhereBuilder;

import org.junit.Test;

public class CommonsRulesTest {

	@Test
	public void md5IsLowerCaseHexOf32Digits() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.hash(""));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", MD5.hash("a"));
	}

	@Test
	public void whereBuilderQuotesTextAndLeavesNumbers() {
		assertEquals("pageSetId = 7 AND word LIKE '%d''agua%' AND pageOrientation = 'P'",
				new WhereBuilder().column("pageSetId").equals().value(7L)
						.and().column("word").like().value("d'agua")
						.and().column("pageOrientation").equals().value("P").toString());
	}
}
