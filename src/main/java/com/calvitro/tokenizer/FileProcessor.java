package com.calvitro.tokenizer;

/**
 * обрабатывает переданный запрос
 *
 */
public interface FileProcessor {
	
	/**
	 * обратный вызов
	 * @param req ReportRequest
	 */
	public void process(ReportRequest req);
}
