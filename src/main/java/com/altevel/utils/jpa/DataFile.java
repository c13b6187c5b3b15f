package com.altevel.utils.jpa;

import com.altevel.utils.FileManager;
import com.altevel.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.persistence.CascadeType;
import javax.persistence.FetchType;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Transient;

/**
 * Класс, позволяющий сохранить файл в базе данных. Сохранить отдельный файл - нельзя - можно только
 * полностью объект
 * 
 * @param <L>
 *            класс, наследник от DataFileLine
 */
@MappedSuperclass
public abstract class DataFile<L extends DataFileLine> {
	@Transient
	protected Class<L> lineClass;									// класс строки

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "file", cascade = { CascadeType.ALL }, orphanRemoval = true)
	@OrderBy("index")
	protected List<L> lines;										// выборка строк

	@Transient
	protected File file;											// эквивалент строк при работе с файлом

	/**
	 * Конструктор класса
	 */
	protected DataFile() {
		// Works only for a direct subclass that names the line type, e.g. class Doc extends
		// DataFile<DocLine>; deeper subclasses must pass the class to the other constructor.
		Class clazz = getClass();
		if (this instanceof org.hibernate.proxy.HibernateProxy) clazz = clazz.getSuperclass(); // a lazy proxy subclasses the entity
		if (clazz.getSuperclass() != DataFile.class) {
			throw new RuntimeException("Use constructor with DataFileLine.class");
		}

		// не можем узнать класс, из-за type erasing
		// пробуем угадать класс строки таблицы файла
		// таблица строк файла должна быть унаследована от DataFileLine
		this.lineClass = (Class<L>) ((ParameterizedType) clazz.getGenericSuperclass()).getActualTypeArguments()[0];
	}

	/**
	 * Конструктор класса
	 */
	protected DataFile(Class<L> lineClass) {
		this.lineClass = lineClass;
	}

	/**
	 * Создает временный файл
	 * @return
	 * @throws IOException
	 */
	private File createTempFile() throws IOException {
		File temp = File.createTempFile("datafile", ".tmp");
		System.err.println(temp.getAbsolutePath());
		return temp;
	}

	/**
	 * Получить поток для чтения данных файла
	 * 
	 * @return
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IOException {
		// если еще не создавали временный файл
		if (file == null) {
			// The temporary file is built once from the loaded lines and reopened on later calls.
			file = createTempFile();

			// создаем поток для записи во временный файл
			FileOutputStream out = new FileOutputStream(file);
			try {
				final Iterator<L> it = lines.iterator();
				InputStream input = new InputStream() {
					byte[] current = null;
					int index = 0;

					@Override
					public int read() throws IOException {
						if (current == null || index == current.length) {
							if (!it.hasNext()) {
								return -1;
							}

							current = Utils.base64(it.next().getValue());
							index = 0;
						}

						// Java bytes are signed but read() must return 0..255, with -1 reserved
						// for end of stream; e.g. byte -1 (0xFF) becomes 255.
						int v = current[index++];
						if (v < 0) {
							v = 256 + v;
						}

						return v;
					}

				};

				// копируем данные во временный файл
				// данные лежат в поле value и пожаты GZIP
				FileManager.copy(new GZIPInputStream(input), out);
			} finally {
				out.close();
			}
		}

		// возвращаем поток чтения данных
		return new FileInputStream(file);
	}

	/**
	 * Выставить поток с данными файла
	 * 
	 * @param stream
	 * @throws IOException
	 */
	public void setInputStream(InputStream stream) throws IOException {
		try {
			// удаление старого временного файла
			if (file != null && !file.delete()) {
				file.deleteOnExit();
			}

			// создаем новый временный файл
			file = createTempFile();

			// открываем поток вывода в файл
			FileOutputStream out = new FileOutputStream(file);
			try {
				// записываем данные в файл
				FileManager.copy(stream, out);
			} finally {
				out.close();
			}

			// строки файла пишутся сразу: сохранение записывает новые и удаляет старые
			onUpdate();

		} finally {
			// The caller's stream is always closed, even if copying fails.
			stream.close();
		}
	}

	private L newLine() {
		try {
			return lineClass.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Can't create line: " + e, e);
		}
	}

	/**
	 * Переносит данные из файла в строки для сохранения в базу данных: данные пакуются GZIP
	 * и кусками записываются в строки таблицы
	 */
	protected void onUpdate() {
		try {
			// если задан поток записи в файл
			if (file != null) {

				// начальное значение; a stored file keeps its managed collection
				if (lines == null) lines = new ArrayList(); else lines.clear();

				// открываем поток на получение файла
				InputStream stream = new FileInputStream(file);
				try {
					// открываем поток и пакуем его алгоритмом GZIP
					GZIPOutputStream zip = new GZIPOutputStream(new OutputStream() {
						// Compressed output is cut into 2048-byte chunks, one row each, numbered
						// by position; with 4-chars-per-3-bytes Base64 a full chunk is 2732
						// characters, within the 3072-character row_value column.
						byte[] array = new byte[1024 * 2];	// размер буфера
						int index = 0;

						@Override
						public void write(int b) throws IOException {
							// когда буфер заполнен, записываем его как строку таблицы
							if (array.length == index) {
								// A full chunk is flushed only when the next byte arrives, so the
								// last chunk always goes through close(); e.g. 4096 compressed
								// bytes give row 0 here and row 1 from close.
								L line = newLine();
								line.file = DataFile.this;
								line.index = lines.size();
								line.value = Utils.base64(array);
								lines.add(line);

								// сбрасываем значение индекса
								index = 0;
							}

							array[index++] = (byte) b;
						}

						@Override
						public void close() throws IOException {
							// в конце пакования записываем остаток буфера
							if (index > 0) {
								L line = newLine();
								line.file = DataFile.this;
								line.index = lines.size();
								byte[] b = new byte[index];
								System.arraycopy(array, 0, b, 0, b.length);
								line.value = Utils.base64(b);
								lines.add(line);
							}
						}
					});

					try {
						FileManager.copy(stream, zip);
					} finally {
						// GZIPOutputStream.close writes the GZIP trailer before closing the inner
						// stream, so the trailer lands in the final row.
						zip.close();
					}
				} finally {
					stream.close();
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Error of save data file: " + e, e);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// If the file cannot be deleted now, deletion is deferred to JVM exit.
		if (file != null) {
			if (!file.delete()) {
				file.deleteOnExit();
			}
		}

		super.finalize();
	}

}
