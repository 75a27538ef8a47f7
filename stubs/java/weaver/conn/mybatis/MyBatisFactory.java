/* Stand-in for the host platform's MyBatis factory: one SqlSessionFactory over the DataSource that RecordSet uses. */
package weaver.conn.mybatis;

import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

import weaver.conn.ConnectionPool;

public class MyBatisFactory {

	public static SqlSessionFactory sqlSessionFactory;

	static {
		Configuration configuration = new Configuration(
				new Environment("host", new JdbcTransactionFactory(), ConnectionPool.getDataSource()));
		// Mappers: one configuration.addMapper(...) per interface of com.pritavel.dev.api.mapper.
		configuration.addMapper(com.pritavel.dev.api.mapper.AppVersionMapper.class);
		configuration.addMapper(com.pritavel.dev.api.mapper.EcodeResourceMapper.class);
		configuration.addMapper(com.pritavel.dev.api.mapper.EcodeSearchMapper.class);
		configuration.addMapper(com.pritavel.dev.api.mapper.EdesignMapper.class);
		configuration.addMapper(com.pritavel.dev.api.mapper.FolderLogMapper.class);
		configuration.addMapper(com.pritavel.dev.api.mapper.FolderMapper.class);
		configuration.addMapper(com.pritavel.dev.api.mapper.HrmRoleMapper.class);
		configuration.addMapper(com.pritavel.dev.api.mapper.PermissionMapper.class);
		configuration.addMapper(com.pritavel.dev.api.mapper.ReleasePathMapper.class);
		sqlSessionFactory = new SqlSessionFactoryBuilder().build(configuration);
	}
}
